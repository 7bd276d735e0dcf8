/*
 * Auxiliary production allocation: the fees of auxiliary production cost centers, with what the
 * non-production step gave them, spread over the cost centers they serve. Confirming is done here
 * on the selected bills; unconfirming deletes the downstream basic and cost center inner bills of
 * the bills' period, which build on them, within the cost centers of the bill's plant when plants are enabled.
 */
package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

public class MfgFeeAuxProdAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntity() {
        return "cad_auxprodalloc";
    }

    /** Allocates every bill in the scopes. */
    public MfgAllocResult doAlloc(List<MfgFeeAllocImportParam> params, String progressId) {
        List<Long> ids = new ArrayList<>();
        for (MfgFeeAllocImportParam param : params) {
            QueryServiceHelper.query(getEntity(), "id", getScopeFilter(param).toArray(), "id").forEach(bill -> ids.add(bill.getLong("id")));
        }
        return doAlloc(ids, params.get(0).getAppnum(), progressId);
    }

    public MfgAllocResult doSelectAlloc(List<Long> ids, String appId, String progressId) {
        return doAlloc(ids, appId, progressId);
    }

    /** Confirms the allocated bills; each other bill gives a message. */
    public List<String> doSelectConfirm(List<Long> ids, String appId) {
        List<String> errors = new ArrayList<>();
        changeStatus(ids, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(), "C", errors,
                ResManager.loadKDString("单据%s未分配，不能确认。", "MfgFeeAuxProdAllocService_0", "macc-cad-business"));
        return errors;
    }

    /** Unconfirms the confirmed bills and deletes the downstream bills of their periods; each other bill gives a message. */
    public List<String> doSelectUnConfirm(List<Long> ids, String appId) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : changeStatus(ids, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), "A", errors,
                ResManager.loadKDString("单据%s未确认，不能反确认。", "MfgFeeAuxProdAllocService_1", "macc-cad-business"))) {
            MfgFeeAllocImportParam scope = new MfgFeeAllocImportParam();
            scope.setOrg(bill.getLong("org"));
            scope.setCostaccount(bill.getLong("costaccount"));
            scope.setPeriod(bill.getLong("period"));
            scope.setEnableFactory(OrgHelper.isOrgEnableMultiFactory(scope.getOrg()));
            if (scope.isEnableFactory()) {
                scope.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(scope.getOrg(), List.of(bill.getLong("manuorg")), appId));
            }
            deleteBills(scope, "cad_basicalloc", "cad_mfgfeeallocco");
        }
        return errors;
    }

    /** Moves the bills in the from status to the to status with the bill status; the others add an error. */
    private List<DynamicObject> changeStatus(List<Long> ids, String from, String to, String billStatus, List<String> errors, String error) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), getEntity())) {
            if (!from.equals(bill.getString("allocstatus"))) {
                errors.add(String.format(error, bill.getString("billno")));
                continue;
            }
            bill.set("allocstatus", to);
            bill.set("billstatus", billStatus);
            changed.add(bill);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed;
    }

    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam param, boolean deleteRelaBills) {
        deleteBills(param, getEntity());
        if (deleteRelaBills) {
            deleteBills(param, "cad_basicalloc", "cad_mfgfeeallocco");
        }
    }

    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId) {
        return importBills(param, "cad_nonprodalloc");
    }
}
