/*
 * Base of the manufacturing fee allocation services. An allocation bill (org, costaccount, period,
 * manuorg, costcenter, appnum, billno, billstatus, allocstatus, vounum, amount) spreads its
 * cost center's amount over the receivers in its entry rows (entryentity: receiver, standard,
 * allocamount) in proportion to their standards. Allocation runs in steps: non-production, then
 * auxiliary production, then basic production, each bill entity a step. A cost center takes part
 * in the steps it has standards for (cad_allocstd: org, costaccount, costcenter, allocbill,
 * receiver, standard). Import makes one bill per cost center of the step from the collected fees
 * of the scope (cad_feecollect: org, costaccount, period, costcenter, allocbill, amount), whose
 * allocbill names the step that takes them in, and from what earlier steps allocated to it. The
 * scope of a bill is its org, cost account and period, and within factories the cost centers of
 * the chosen manufacturing orgs (bos_costcenter: manuorg).
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

public abstract class MfgFeeAllocBaseService {

    /** The allocation bill entity the service works on. */
    protected abstract String getEntity();

    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity) {
        return QueryServiceHelper.exists(entity, getScopeFilter(param).toArray());
    }

    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity, String allocStatus) {
        return QueryServiceHelper.exists(entity, getScopeFilter(param).and("allocstatus", "=", allocStatus).toArray());
    }

    /** Whether a bill of the entity in the scope has a voucher. */
    public boolean isBillGenVounums(MfgFeeAllocImportParam param, String entity) {
        return QueryServiceHelper.exists(entity, getScopeFilter(param).and(QFilter.isNotNull("vounum")).and("vounum", "!=", "").toArray());
    }

    /**
     * Allocates each bill: a confirmed bill, or one whose standards add up to nothing, is left
     * with a message; the others get their amounts spread and the allocated status.
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId) {
        List<String> msgs = new ArrayList<>();
        List<DynamicObject> allocated = new ArrayList<>();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), getEntity());
        for (DynamicObject bill : bills) {
            String msg = allocBill(bill);
            if (msg == null) {
                allocated.add(bill);
            } else {
                msgs.add(msg);
            }
        }
        SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        MfgAllocResult result = new MfgAllocResult();
        result.setVerifyMsgs(msgs);
        AllocResultEnum status = msgs.isEmpty() ? AllocResultEnum.ALLSUCCESS : allocated.isEmpty() ? AllocResultEnum.Failure : AllocResultEnum.PartSUCCESS;
        result.setAllocStatus(status.getResult());
        return result;
    }

    private String allocBill(DynamicObject bill) {
        if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus"))) {
            return String.format(ResManager.loadKDString("单据%s已确认，不能分配。", "MfgFeeAllocBaseService_0", "macc-cad-business"), bill.getString("billno"));
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal("standard"));
        }
        if (total.signum() <= 0) {
            return String.format(ResManager.loadKDString("单据%s没有分配标准，不能分配。", "MfgFeeAllocBaseService_1", "macc-cad-business"), bill.getString("billno"));
        }
        BigDecimal amount = bill.getBigDecimal("amount");
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The last receiver takes what rounding left, so the rows add up to the bill's amount.
            BigDecimal share = i == rows.size() - 1 ? rest
                    : amount.multiply(row.getBigDecimal("standard")).divide(total, 2, RoundingMode.HALF_UP);
            row.set("allocamount", share);
            rest = rest.subtract(share);
        }
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return null;
    }

    /**
     * Makes one unallocated bill per cost center of this step from the scope's collected fees for
     * it and the amounts the allocated bills of the earlier steps gave it.
     */
    protected ExecuteResult importBills(MfgFeeAllocImportParam param, String... earlierSteps) {
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        QFilter feeFilter = getScopeFilter(param).and("allocbill", "=", getEntity());
        for (DynamicObject fee : QueryServiceHelper.query("cad_feecollect", "costcenter,amount", feeFilter.toArray(), "id")) {
            amounts.merge(fee.getLong("costcenter"), fee.getBigDecimal("amount"), BigDecimal::add);
        }
        List<Long> stepCenters = getStepCenters(param);
        QFilter allocated = getScopeFilter(param).and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        for (String step : earlierSteps) {
            for (DynamicObject row : QueryServiceHelper.query(step, "entryentity.receiver receiver,entryentity.allocamount allocamount", allocated.toArray())) {
                if (stepCenters.contains(row.getLong("receiver"))) {
                    amounts.merge(row.getLong("receiver"), row.getBigDecimal("allocamount"), BigDecimal::add);
                }
            }
        }
        List<DynamicObject> bills = new ArrayList<>();
        amounts.forEach((center, amount) -> bills.add(newBill(param, center, amount)));
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccess(true);
        result.setSuccessQty(bills.size());
        return result;
    }

    /** The cost centers with standards for this step, those of the scope when plants are enabled. */
    protected List<Long> getStepCenters(MfgFeeAllocImportParam param) {
        return QueryServiceHelper.query("cad_allocstd", "costcenter", getStandardFilter(param).toArray()).stream().map(r -> r.getLong("costcenter"))
                .filter(center -> !param.isEnableFactory() || param.getCostCenterIds().contains(center)).toList();
    }

    /** The standards of this step in the org's cost account. */
    private QFilter getStandardFilter(MfgFeeAllocImportParam param) {
        return new QFilter("org", "=", param.getOrg()).and("costaccount", "=", param.getCostaccount()).and("allocbill", "=", getEntity());
    }

    private DynamicObject newBill(MfgFeeAllocImportParam param, Long center, BigDecimal amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(getEntity());
        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "manuorg", new QFilter("id", "=", center).toArray());
        bill.set("org", BusinessDataServiceHelper.loadSingle(param.getOrg(), "bos_org"));
        bill.set("costaccount", BusinessDataServiceHelper.loadSingle(param.getCostaccount(), "cal_bd_costaccount"));
        bill.set("period", BusinessDataServiceHelper.loadSingle(param.getPeriod(), "bd_period"));
        bill.set("manuorg", costCenter == null ? null : BusinessDataServiceHelper.loadSingle(costCenter.getLong("manuorg"), "bos_org"));
        bill.set("costcenter", center);
        bill.set("appnum", param.getAppnum());
        bill.set("billstatus", "A");
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("amount", amount);
        bill.set("billno", CodeRuleServiceHelper.getNumber(getEntity(), bill, String.valueOf(param.getOrg())));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        QFilter stdFilter = getStandardFilter(param).and("costcenter", "=", center);
        for (DynamicObject std : QueryServiceHelper.query("cad_allocstd", "receiver,standard", stdFilter.toArray(), "id")) {
            DynamicObject row = rows.addNew();
            row.set("receiver", std.getLong("receiver"));
            row.set("standard", std.getBigDecimal("standard"));
            row.set("allocamount", BigDecimal.ZERO);
        }
        return bill;
    }

    /** Deletes the bills of each entity in the scope. */
    protected void deleteBills(MfgFeeAllocImportParam param, String... entities) {
        for (String entity : entities) {
            DeleteServiceHelper.delete(entity, getScopeFilter(param).toArray());
        }
    }

    protected QFilter getScopeFilter(MfgFeeAllocImportParam param) {
        QFilter filter = new QFilter("org", "=", param.getOrg()).and("costaccount", "=", param.getCostaccount())
                .and("period", "=", param.getPeriod());
        if (param.isEnableFactory()) {
            filter = filter.and("costcenter", "in", param.getCostCenterIds());
        }
        return filter;
    }
}
