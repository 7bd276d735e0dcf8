/*
 * Base of the manufacturing fee allocation services. An allocation bill (org, costaccount, period,
 * manuorg, costcenter, appnum, billno, billstatus, allocstatus, vounum, amount) spreads its
 * cost center's amount over the receivers in its entry rows (entryentity: receiver, standard,
 * allocamount) in proportion to their standards. Import makes one bill per cost center from the
 * collected fees of the scope (cad_feecollect: org, costaccount, period, manuorg, costcenter,
 * allocbill, amount), whose allocbill names the bill entity that takes them in, with the receivers
 * and standards the cost center allocates by (cad_allocstd: org, costaccount, costcenter,
 * receiver, standard). The scope of a bill is its org, cost account and period, and within
 * factories the cost centers of the chosen manufacturing orgs.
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

    /** Makes one unallocated bill per cost center from the scope's collected fees for this entity. */
    protected ExecuteResult importBills(MfgFeeAllocImportParam param) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        QFilter feeFilter = getScopeFilter(param).and("allocbill", "=", getEntity());
        for (DynamicObject fee : BusinessDataServiceHelper.load("cad_feecollect", "org,costaccount,period,manuorg,costcenter,amount", feeFilter.toArray())) {
            DynamicObject bill = bills.get(fee.getLong("costcenter"));
            if (bill == null) {
                bill = newBill(param, fee);
                bills.put(fee.getLong("costcenter"), bill);
            }
            bill.set("amount", bill.getBigDecimal("amount").add(fee.getBigDecimal("amount")));
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccess(true);
        result.setSuccessQty(bills.size());
        return result;
    }

    private DynamicObject newBill(MfgFeeAllocImportParam param, DynamicObject fee) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(getEntity());
        for (String field : new String[]{"org", "costaccount", "period", "manuorg", "costcenter"}) {
            bill.set(field, fee.get(field));
        }
        bill.set("appnum", param.getAppnum());
        bill.set("billstatus", "A");
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("amount", BigDecimal.ZERO);
        bill.set("billno", CodeRuleServiceHelper.getNumber(getEntity(), bill, String.valueOf(param.getOrg())));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        QFilter stdFilter = new QFilter("org", "=", param.getOrg()).and("costaccount", "=", param.getCostaccount())
                .and("costcenter", "=", fee.getLong("costcenter"));
        for (DynamicObject std : BusinessDataServiceHelper.load("cad_allocstd", "receiver,standard", stdFilter.toArray())) {
            DynamicObject row = rows.addNew();
            row.set("receiver", std.get("receiver"));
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
