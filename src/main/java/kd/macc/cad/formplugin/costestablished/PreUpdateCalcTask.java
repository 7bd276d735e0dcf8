/*
 * Background pre-update of a cost update bill for the wizard. On the caller's request context it
 * compares, for each material of the bill, the standard cost under the source cost type with the one
 * under the target cost type, and writes the materials whose cost changes as a confirmation bill
 * (cad_costupdate: srcbill, costtype, entryentity of material, oldcost, newcost), linked from the update
 * bill's updatebillid (0 when nothing changes). The wizard's page reads the percent under "preprogress";
 * -1 tells of a failure.
 */
package kd.macc.cad.formplugin.costestablished;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.dto.UpdateParam;

public class PreUpdateCalcTask implements Runnable {
    private final UpdateParam updateParam;

    public PreUpdateCalcTask(UpdateParam updateParam) {
        this.updateParam = updateParam;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(updateParam.getRc());
        IPageCache cache = new PageCache(updateParam.getPageId());
        cache.put("preprogress", "0");
        try {
            for (Long billId : updateParam.getUpdatBillIds()) {
                preUpdate(BusinessDataServiceHelper.loadSingle(billId, "cad_costupdatenew"));
            }
            cache.put("preprogress", "100");
        } catch (RuntimeException e) {
            cache.put("preprogress", "-1");
        }
    }

    private void preUpdate(DynamicObject updateBill) {
        DynamicObject confirmBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdate");
        DynamicObjectCollection rows = confirmBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : updateBill.getDynamicObjectCollection("entryentity")) {
            BigDecimal newCost = CostUpdateEstablishedHelper.getCost(updateBill.getLong("srccosttype"), entry.getLong("material"));
            BigDecimal oldCost = CostUpdateEstablishedHelper.getCost(updateBill.getLong("targetcosttype"), entry.getLong("material"));
            if (newCost != null && (oldCost == null || oldCost.compareTo(newCost) != 0)) {
                DynamicObject row = rows.addNew();
                row.set("material", entry.getLong("material"));
                row.set("oldcost", oldCost == null ? BigDecimal.ZERO : oldCost);
                row.set("newcost", newCost);
            }
        }
        long confirmBillId = 0L;
        if (!rows.isEmpty()) {
            confirmBill.set("billno", CodeRuleServiceHelper.getNumber("cad_costupdate", confirmBill, ""));
            confirmBill.set("srcbill", updateBill.getPkValue());
            confirmBill.set("costtype", updateBill.getLong("targetcosttype"));
            SaveServiceHelper.save(new DynamicObject[] { confirmBill });
            confirmBillId = confirmBill.getLong("id");
        }
        updateBill.set("updatebillid", confirmBillId);
        SaveServiceHelper.save(new DynamicObject[] { updateBill });
    }
}
