/*
 * Rules of a cost update. An update bill (cad_costupdatenew: srccosttype, targetcosttype,
 * attachtargetcosttype, entryentity of material, tracknumber, configuredcode, and updatebillid, the
 * confirmation bill its pre-update made) carries the standard costs (cad_stdcost: costtype, material,
 * cost) of its materials from the source cost type over to the target cost types.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.common.dto.UpdateParam;

public class CostUpdateEstablishedHelper {
    /** The standard cost of the material under the cost type, or null when it has none. */
    public static BigDecimal getCost(long costTypeId, long materialId) {
        DynamicObject cost = QueryServiceHelper.queryOne("cad_stdcost", "cost",
                new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("material", "=", materialId) });
        return cost == null ? null : cost.getBigDecimal("cost");
    }

    /** The cost types the bill updates: its target and the attached ones. */
    public static Set<Long> getTargetCostTypeIds(DynamicObject updateBill) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(updateBill.getLong("targetcosttype"));
        for (DynamicObject attach : updateBill.getDynamicObjectCollection("attachtargetcosttype")) {
            ids.add(attach.getLong("fbasedataid"));
        }
        return ids;
    }

    /**
     * Validity check of the update bills: a material without a standard cost under the source cost type
     * cannot be updated and is written to the task record; the task ends at 100 and the page is told.
     */
    public static void doCheck(UpdateParam param, IPageCache pageCache) {
        IPageCache cache = pageCache != null ? pageCache : new PageCache(param.getPageId());
        DynamicObject task = BusinessDataServiceHelper.loadSingle(param.getTaskId(), "cad_calctaskrecord");
        for (Long billId : param.getUpdatBillIds()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "cad_costupdatenew");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (getCost(bill.getLong("srccosttype"), entry.getLong("material")) == null) {
                    DynamicObject message = task.getDynamicObjectCollection("entryentity").addNew();
                    message.set("message", String.format(ResManager.loadKDString("%1$s：物料%2$s在源成本类型下没有标准成本。", "CostUpdateEstablishedHelper_0",
                            "macc-cad-business"), bill.getString("billno"), entry.getString("material.number")));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { task });
        TaskServiceHelper.updateProgress(param.getSrcCostTypeId(), param.getTaskId(), 100, 1);
        cache.put("progress", "100");
    }

    /** Prices the work in process opening the target cost types hold (cad_wipcost: costtype, material, tracknumber, qty, amount) at the source costs. */
    public static void doWipCalc(Long updateBillId, boolean isTrackUpdate) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(updateBillId, "cad_costupdatenew");
        List<DynamicObject> priced = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            BigDecimal cost = getCost(bill.getLong("srccosttype"), entry.getLong("material"));
            if (cost == null) {
                continue;
            }
            QFilter filter = new QFilter("costtype", "in", getTargetCostTypeIds(bill)).and("material", "=", entry.getLong("material"));
            if (isTrackUpdate) {
                filter.and("tracknumber", "=", entry.getLong("tracknumber"));
            }
            for (DynamicObject wip : BusinessDataServiceHelper.load("cad_wipcost", "qty,amount", filter.toArray())) {
                wip.set("amount", wip.getBigDecimal("qty").multiply(cost));
                priced.add(wip);
            }
        }
        SaveServiceHelper.save(priced.toArray(new DynamicObject[0]));
    }

    /** Whether the bill updates by track number (item1) and by configured code (item2): some entry names one. */
    public static Tuple<Boolean, Boolean> getUpdateWay(Long updateBillId) {
        QFilter bill = new QFilter("id", "=", updateBillId);
        return new Tuple<>(QueryServiceHelper.exists("cad_costupdatenew", new QFilter[] { bill, new QFilter("entryentity.tracknumber", ">", 0L) }),
                QueryServiceHelper.exists("cad_costupdatenew", new QFilter[] { bill, new QFilter("entryentity.configuredcode", ">", 0L) }));
    }
}
