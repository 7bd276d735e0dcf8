/*
 * Runs settlements. startSettle writes one settlement report (cad_settlereport) per cost account
 * of the scheme, for the account's current period, with the scheme's executed tasks grouped by
 * step, and starts the first task together with the parallel tasks that follow it. A task runs in
 * a process instance named by its instanceid. dispatchTask moves a report's task on: "next"
 * records the task's result and, once nothing runs, starts the next waiting tasks when the result
 * allows (a success; a warning too when the task goes on after completion; a task that needs a
 * manual confirm waits for it), finishing the report when none is left; "runerrexec" runs a failed
 * task again; "cancelrun" takes a waiting task out of the run.
 */
package kd.macc.cad.business.settle;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * All run state lives in the report: its step rows (entryentity) hold task rows (subentryentity).
 * Each call loads, changes and saves the report, and runNext decides what may start next from the
 * task statuses alone.
 */
public class CalcSettleEngine {
    private static final String REPORT = "cad_settlereport";

    /**
     * Returns a map with code "1" and the new report ids, or code "0" with a message and no ids.
     * Every check on every cost account runs before any report is made, so a failing check writes
     * nothing.
     */
    public static Map<String, Object> startSettle(SettleScheme scheme, String appId) {
        // Only tasks marked to execute enter the run; a scheme with no task list counts as having
        // none.
        List<SettleTask> tasks = new ArrayList<>();
        if (scheme.getTasks() != null) {
            scheme.getTasks().stream().filter(SettleTask::isExecute).forEach(tasks::add);
        }
        if (CadEmptyUtils.isEmpty(scheme.getCostaccountIds())) {
            return result("0", ResManager.loadKDString("请设置成本账簿。", "CalcSettleEngine_0", "macc-cad-business"), null);
        }
        if (tasks.isEmpty()) {
            return result("0", ResManager.loadKDString("方案没有要执行的任务项。", "CalcSettleEngine_1", "macc-cad-business"), null);
        }
        List<DynamicObject> periods = new ArrayList<>();
        for (Long costaccountId : scheme.getCostaccountIds()) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costaccountId);
            if (period == null) {
                return result("0", String.format(ResManager.loadKDString("成本账簿%s没有当前期间。", "CalcSettleEngine_2",
                        "macc-cad-business"), costaccountId), null);
            }
            // A cost account with a report still in the running status cannot start a second
            // settlement.
            QFilter running = new QFilter("costaccount", "=", costaccountId);
            running.and("status", "=", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
            if (QueryServiceHelper.exists(REPORT, running.toArray())) {
                return result("0", String.format(ResManager.loadKDString("成本账簿%s正在结算中。", "CalcSettleEngine_3",
                        "macc-cad-business"), costaccountId), null);
            }
            periods.add(period);
        }
        List<Long> reportIds = new ArrayList<>();
        // periods holds one entry per cost account, in the same order, so index i pairs each
        // account with its period.
        for (int i = 0; i < periods.size(); i++) {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
            DynamicObject costaccount = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
            costaccount.set("id", scheme.getCostaccountIds().get(i));
            report.set("appnum", appId);
            report.set("scheme", scheme.getSchemeId());
            report.set("costaccount", costaccount);
            report.set("period", periods.get(i));
            report.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
            report.set("starttime", new Date());
            DynamicObjectCollection steps = report.getDynamicObjectCollection("entryentity");
            for (SettleTask task : tasks) {
                // Consecutive tasks with the same function type share a step row; function types
                // A, A, B, A give three steps holding two, one and one task.
                if (steps.isEmpty() || !task.getFunctype().equals(steps.get(steps.size() - 1).getString("functype"))) {
                    steps.addNew().set("functype", task.getFunctype());
                }
                DynamicObject row = steps.get(steps.size() - 1).getDynamicObjectCollection("subentryentity").addNew();
                row.set("settleitem", BusinessDataServiceHelper.loadSingle(task.getSettleitem(), "cad_settleitem"));
                row.set("exemethod", task.getExemethod());
                row.set("execute", true);
                row.set("mannulconfirm", task.isMannulconfirm());
                row.set("parallel", task.isParallel());
                row.set("defaultparam_tag", task.getDefaultparam());
                row.set("substatus", CalcSettleEnum.SETTLESUB_WAIT.getValue());
                row.set("confirm", false);
            }
            // Tasks are started before the save, so the report is stored with its first tasks
            // already running.
            runNext(report);
            SaveServiceHelper.save(new DynamicObject[] { report });
            reportIds.add(report.getLong("id"));
        }
        return result("1", ResManager.loadKDString("任务发起成功！", "CalcSettleEngine_4", "macc-cad-business"), reportIds);
    }

    /**
     * Loads the report, applies one call type to the task and saves the report. execResult is read
     * only for the "next" call type, and any unknown call type saves the report unchanged.
     */
    public static void dispatchTask(Long reportId, Long taskId, String intype, CalcSettleResult execResult) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, REPORT);
        // Searches the tasks of all steps; an id that is not on the report throws.
        DynamicObject task = tasks(report).stream().filter(t -> t.getLong("id") == taskId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        ResManager.loadKDString("结算报告%1$s没有任务%2$s。", "CalcSettleEngine_5", "macc-cad-business"), reportId, taskId)));
        // Restarts only this task and puts the report back to running, without checking the other
        // tasks.
        if (CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue().equals(intype)) {
            run(report, task);
            report.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        } else if (CalcSettleEnum.SETTLE_INTYPE_CANCELRUN.getValue().equals(intype)) {
            // A cancelled task no longer executes, so runNext counts it as done without letting it
            // hold the run.
            task.set("execute", false);
            task.set("substatus", CalcSettleEnum.SETTLESTATUS_ABORT.getValue());
            runNext(report);
        } else if (CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue().equals(intype)) {
            String status = execResult.getStatus();
            // A success on a task that needs a manual confirm not yet given is stored as awaiting
            // confirmation, which runNext treats as holding the run.
            if (CalcSettleEnum.SETTLESTATUS_SUCC.getValue().equals(status) && task.getBoolean("mannulconfirm") && !execResult.isConfirm()) {
                status = CalcSettleEnum.SETTLESUB_CONFIRM.getValue();
            }
            task.set("substatus", status);
            task.set("confirm", execResult.isConfirm());
            // The whole result is kept as JSON on the task until the task runs again.
            task.set("jumpparam_tag", JSON.toJSONString(execResult));
            runNext(report);
        }
        SaveServiceHelper.save(new DynamicObject[] { report });
    }

    /** Whether the run goes on after this task's result. */
    private static boolean goesOn(DynamicObject task) {
        String status = task.getString("substatus");
        // && binds tighter than ||, so this reads as success, or warning together with the
        // continue-after-completion execution method; any other status stops the run.
        return CalcSettleEnum.SETTLESTATUS_SUCC.getValue().equals(status)
                || CalcSettleEnum.SETTLESUB_WARN.getValue().equals(status)
                && CalcSettleEnum.EXECUTE_COMPNEXT.getValue().equals(task.getString("exemethod"));
    }

    /** Once no task runs and none holds the run, starts the next waiting task and the parallel ones after it, or finishes the report. */
    private static void runNext(DynamicObject report) {
        List<DynamicObject> tasks = tasks(report);
        List<DynamicObject> waiting = new ArrayList<>();
        long done = 0;
        boolean held = false;
        for (DynamicObject task : tasks) {
            String status = task.getString("substatus");
            // A running task ends the check at once, leaving progress and status as they were.
            if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(status)) {
                return;
            }
            if (task.getBoolean("execute") && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(status)) {
                waiting.add(task);
            } else {
                done++;
                held |= task.getBoolean("execute") && !goesOn(task);
            }
        }
        // Integer percentage of done tasks, rounded down: one of three done gives 33.
        report.set("progress", tasks.isEmpty() ? 100 : (int) (done * 100 / tasks.size()));
        // A held run keeps the report in the running status until a confirm, rerun or cancel call
        // moves it on.
        if (held) {
            return;
        }
        // No waiting task and nothing held means every task ended in a result that lets the run go
        // on.
        if (waiting.isEmpty()) {
            report.set("status", CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
            report.set("currstep", null);
            return;
        }
        run(report, waiting.get(0));
        // The first waiting task always starts, and later waiting tasks join it only while each is
        // marked parallel. With waiting tasks W1, W2 (parallel), W3 (not parallel) and W4
        // (parallel), W1 and W2 start while W3 and W4 wait.
        for (int i = 1; i < waiting.size() && waiting.get(i).getBoolean("parallel"); i++) {
            run(report, waiting.get(i));
        }
    }

    private static void run(DynamicObject report, DynamicObject task) {
        task.set("substatus", CalcSettleEnum.SETTLESUB_RUN.getValue());
        // The instance id joins the JVM runtime name with a random UUID, so each run of the same
        // task gets a new one.
        task.set("instanceid", ManagementFactory.getRuntimeMXBean().getName() + "#" + UUID.randomUUID());
        // Clearing the stored result keeps an earlier run's result from showing against this run.
        task.set("jumpparam_tag", null);
        // currstep becomes the function type of the step holding the task; when parallel tasks
        // start together, the last one started sets it.
        for (DynamicObject step : report.getDynamicObjectCollection("entryentity")) {
            if (step.getDynamicObjectCollection("subentryentity").contains(task)) {
                report.set("currstep", step.getString("functype"));
            }
        }
    }

    /**
     * Flattens the task rows in step order, which is the order runNext uses to pick the next task.
     */
    private static List<DynamicObject> tasks(DynamicObject report) {
        List<DynamicObject> tasks = new ArrayList<>();
        report.getDynamicObjectCollection("entryentity").forEach(step -> tasks.addAll(step.getDynamicObjectCollection("subentryentity")));
        return tasks;
    }

    /**
     * reportIds is null on every failure result.
     */
    private static Map<String, Object> result(String code, String msg, List<Long> reportIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("reportIds", reportIds);
        return result;
    }
}
