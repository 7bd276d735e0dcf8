/*
 * Basic production allocation: the fees of basic production cost centers from the fee pool, with
 * what the non-production and auxiliary steps gave them, spread over what they produce. It imports
 * only when the auxiliary step is confirmed, the non-production step allocated and each cost
 * center with pool fees has its standards.
 */
package kd.macc.cad.business.feealloc;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;

public class MfgFeeBasicAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntity() {
        return "cad_basicalloc";
    }

    /** True when an auxiliary production bill of the scope is not confirmed yet, as the import's caller reads it. */
    public boolean getAuxProdBillIsAllConfirm(MfgFeeAllocImportParam param) {
        QFilter unconfirmed = getScopeFilter(param).and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        return QueryServiceHelper.exists("cad_auxprodalloc", unconfirmed.toArray());
    }

    /**
     * Adds a message for each cost center with pool fees but no standards of this step, and
     * returns a message when a non-production bill of the scope is not allocated yet.
     */
    public String validateAllocStand(MfgFeeAllocImportParam param, Set<String> errorInfo) {
        List<Long> stepCenters = getStepCenters(param);
        QFilter feeFilter = getScopeFilter(param).and("allocbill", "=", getEntity());
        for (DynamicObject fee : QueryServiceHelper.query("cad_feecollect", "costcenter", feeFilter.toArray())) {
            if (!stepCenters.contains(fee.getLong("costcenter"))) {
                DynamicObject center = QueryServiceHelper.queryOne("bos_costcenter", "name", new QFilter("id", "=", fee.getLong("costcenter")).toArray());
                errorInfo.add(String.format(ResManager.loadKDString("成本中心%s没有基本生产分配标准。", "MfgFeeBasicAllocService_0", "macc-cad-business"),
                        center == null ? fee.getString("costcenter") : center.getString("name")));
            }
        }
        if (isBillHasData(param, "cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue())) {
            return ResManager.loadKDString("非生产分配单未全部分配，请先分配。", "MfgFeeBasicAllocService_1", "macc-cad-business");
        }
        return null;
    }

    public void delRelateBills(MfgFeeAllocImportParam param, boolean deleteRelaBills) {
        deleteBills(param, getEntity());
        if (deleteRelaBills) {
            deleteBills(param, "cad_mfgfeeallocco");
        }
    }

    public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam param, String progressId) {
        return importBills(param, "cad_nonprodalloc", "cad_auxprodalloc");
    }
}
