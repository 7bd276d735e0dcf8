/*
 * Background cost update of the wizard's update bills. On the caller's request context it opens a task
 * record (cad_calctaskrecord) whose id the page reads under "taskid", writes the new costs of each
 * confirmation bill's materials as the standard costs of every target cost type, and leaves the percent
 * under "progress" ("startprogress" turns "false" when done) or the error under "tip_fail". At its end it releases the update locks the wizard took
 * on the cost types and their cost accounts.
 */
package kd.macc.cad.business.update;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * Runs once per submission on the pool thread: it opens the task record, updates each bill in list
 * order and releases the update locks whether the run ends well or not; an instance holds only its
 * UpdateParam, so a new one is built for each run.
 */
public class CostUpdateTask implements Runnable {
    /**
     * A fixed pool sized 1, so runs handed to it queue behind one another instead of overlapping.
     */
    public static ThreadPool threadPool = ThreadPools.newFixedThreadPool("CostUpdateTask", 1);
    private final UpdateParam updateParam;

    public CostUpdateTask(UpdateParam updateParam) {
        this.updateParam = updateParam;
    }

    @Override
    public void run() {
        // Must come before any load or save, so the data calls on this pool thread run under the
        // caller's request context.
        RequestContext.copyAndSet(updateParam.getRc());
        IPageCache cache = new PageCache(updateParam.getPageId());
        // The record is saved before anything else so it has a primary key to publish under
        // "taskid" while progress still reads 0.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("type", "update");
        SaveServiceHelper.save(new DynamicObject[] { task });
        cache.put("taskid", String.valueOf(task.getPkValue()));
        cache.put("progress", "0");
        // Collects the source and target cost types of the bills reached so far; the finally block
        // releases locks only for what it holds at that point.
        Set<Long> costTypeIds = new HashSet<>();
        try {
            for (Long billId : updateParam.getUpdatBillIds()) {
                DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(billId, "cad_costupdatenew");
                costTypeIds.addAll(CostUpdateEstablishedHelper.getTargetCostTypeIds(updateBill));
                costTypeIds.add(updateBill.getLong("srccosttype"));
                // The source cost type is locked above but only the target cost types are written.
                update(updateBill, CostUpdateEstablishedHelper.getTargetCostTypeIds(updateBill));
            }
            // Success ends the task record at 100 with state 1, and the catch passes 2 to the same
            // call.
            TaskServiceHelper.updateProgress(updateParam.getSrcCostTypeId(), task.getLong("id"), 100, 1);
            cache.put("progress", "100");
            cache.put("startprogress", "false");
        } catch (RuntimeException e) {
            TaskServiceHelper.updateProgress(updateParam.getSrcCostTypeId(), task.getLong("id"), 100, 2);
            cache.put("tip_fail", String.format(ResManager.loadKDString("成本更新出错，详情：%s", "CostUpdateTask_0", "macc-cad-business"), e.getMessage()));
        } finally {
            // Runs on success and on failure: the cost accounts' update locks are released first,
            // then those of the cost types.
            CalcMutexHelper.releaseXMutex("update", CostTypeHelper.getCostAcctIdSetFromCostType(costTypeIds));
            CalcMutexHelper.releaseXMutex("update", costTypeIds);
        }
    }

    /**
     * A bill whose confirmation bill cannot be loaded is skipped without any message.
     */
    private void update(DynamicObject updateBill, Set<Long> targetCostTypeIds) {
        DynamicObject confirmBill = BusinessDataServiceHelper.loadSingle(updateBill.getLong("updatebillid"), "cad_costupdate");
        if (confirmBill == null) {
            return;
        }
        List<DynamicObject> costs = new ArrayList<>();
        for (DynamicObject row : confirmBill.getDynamicObjectCollection("entryentity")) {
            for (Long costTypeId : targetCostTypeIds) {
                QFilter filter = new QFilter("costtype", "=", costTypeId).and("material", "=", row.getLong("material"));
                DynamicObject[] found = BusinessDataServiceHelper.load("cad_stdcost", "cost", filter.toArray());
                // The first stored standard cost is reused, else a new row is made; for example, 3
                // confirmation rows and 2 target cost types give 6 rows.
                DynamicObject cost = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject("cad_stdcost");
                cost.set("costtype", costTypeId);
                cost.set("material", row.getLong("material"));
                cost.set("cost", row.getBigDecimal("newcost"));
                costs.add(cost);
            }
        }
        // The confirmation bill gets status "C" in the same save call as the new costs.
        confirmBill.set("billstatus", "C");
        costs.add(confirmBill);
        SaveServiceHelper.save(costs.toArray(new DynamicObject[0]));
    }
}
