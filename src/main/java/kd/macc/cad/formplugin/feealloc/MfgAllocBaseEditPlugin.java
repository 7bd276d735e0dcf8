/*
 * Base of the manufacturing fee allocation edit forms: each form gives the import scope of the
 * bill it shows, which its guards check the downstream allocation bills in.
 */
package kd.macc.cad.formplugin.feealloc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

public abstract class MfgAllocBaseEditPlugin extends AbstractBillPlugIn {

    /** The org, cost account, period and cost centers of the bill on the form. */
    public abstract MfgFeeAllocImportParam getPageImportDto();
}
