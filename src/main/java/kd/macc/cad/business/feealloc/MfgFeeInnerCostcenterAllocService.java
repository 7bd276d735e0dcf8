/*
 * Cost center inner allocation: a cost center's fees spread over what it works on, such as its
 * products.
 */
package kd.macc.cad.business.feealloc;

public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntity() {
        return "cad_mfgfeeallocco";
    }
}
