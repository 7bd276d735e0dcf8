/*
 * Non-production allocation: the fees of non-production cost centers, spread over the cost
 * centers that receive them. Its bills come first; the auxiliary, basic and cost-center inner
 * allocation bills downstream build on them, so a re-import deletes those too.
 */
package kd.macc.cad.business.feealloc;

import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;

public class MfgFeeNonProdAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntity() {
        return "cad_nonprodalloc";
    }

    public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam param, boolean deleteRelaBills) {
        deleteBills(param, getEntity());
        if (deleteRelaBills) {
            deleteBills(param, "cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco");
        }
    }

    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam param, String progressId) {
        return importBills(param);
    }
}
