/*
 * Tests the settlement run plug-in, which starts a settlement for a scheme through the
 * distributcal operation. SettleFixture builds each input, and the keyword model "scheme202"
 * expands into the seeded scheme 202. created and task read back the reports the run wrote, so the
 * tests can check statuses and the form it opened. Refusal cases alter the model or the seeded
 * entities.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;

public class CalculateSettlePluginTest {

    /**
     * Uses scheme 202 as both the model and the page-cached current scheme, and fires only the
     * distributcal operation.
     */
    private static final String RUN = """
            {"model": "scheme202", "pageCache": {"curschemeid": "202"}, "events": [{"event": "afterDoOperation", "key": "distributcal"}]}""";

    @Test
    public void runWritesAReportWithItsTasksAndOpensIt() throws Exception {
        HostRunner runner = SettleFixture.run("CalculateSettlePlugin", RUN);
        assertEquals("success: 任务发起成功！", runner.view.shown.get(0));
        DynamicObject report = created().get(0);
        // The bill form opened after the run shows the report just written.
        assertEquals(report.getPkValue(), ((BillShowParameter) runner.view.formsShown.get(0)).getPkId());
        assertEquals(202L, report.get("scheme"));
        // The period 202612 is taken from the cost account's current period.
        assertEquals(202612L, report.getLong("period.id"));
        // Status 1 marks the report as running, and its current step is the first step, 10.
        assertEquals("1", report.getString("status"));
        assertEquals("10", report.getString("currstep"));
        // The first task runs with the parallel one after it; the next step waits.
        assertEquals(List.of("1", "1"), List.of(task(report, 0, 0).getString("substatus"), task(report, 0, 1).getString("substatus")));
        // The first task of the second step waits with substatus 0.
        assertEquals("0", task(report, 1, 0).getString("substatus"));
        assertEquals("Ready", task(report, 0, 0).getString("settleitem.name"));
    }

    /** The reports the run wrote, beside report 900 of the fixture. */
    static List<DynamicObject> created() {
        // Keeps every report except fixture report 900; Long.valueOf(900L).equals compares boxed
        // values, and a null key is kept instead of throwing.
        return EntityStore.rows("cad_settlereport").stream().filter(r -> !Long.valueOf(900L).equals(r.getPkValue())).toList();
    }

    static DynamicObject task(DynamicObject report, int step, int row) {
        // step indexes the report's step rows, and row indexes the task rows inside that step.
        return report.getDynamicObjectCollection("entryentity").get(step).getDynamicObjectCollection("subentryentity").get(row);
    }

    @Test
    public void changedSchemeIsSavedAfterConfirmThenRun() throws Exception {
        // Renaming the scheme makes beforeDoOperation ask for confirmation; answering Yes saves
        // the scheme and then runs.
        HostRunner runner = SettleFixture.run("CalculateSettlePlugin", """
                {"model": "scheme202", "pageCache": {"curschemeid": "202"},
                 "events": [{"event": "propertyChanged", "field": "schemename", "value": "Monthly v2"},
                            {"event": "beforeDoOperation", "key": "distributcal"},
                            {"event": "confirmCallBack", "callBackId": "distributcal", "result": "Yes"}]}""");
        assertTrue(runner.view.shown.get(0).startsWith("confirm distributcal"));
        assertEquals("Monthly v2", EntityStore.find("cad_settlescheme", 202L).get("name"));
        // subList(2, 4) skips the prompt and the entry after it, and then expects the operation
        // before the success message.
        assertEquals(List.of("operation: distributcal", "success: 任务发起成功！"), runner.view.shown.subList(2, 4));
        // A single confirmed run writes exactly one report.
        assertEquals(1, created().size());
    }

    @Test
    public void runIsRefusedForPresetSchemesMissingParametersAndBusyOrPeriodlessAccounts() throws Exception {
        // A preset scheme without a cost account is refused with a message, and nothing else is
        // shown.
        HostRunner runner = SettleFixture.run("CalculateSettlePlugin", """
                {"model": {"preset_set": true}, "events": [{"event": "afterDoOperation", "key": "distributcal"}]}""");
        assertEquals(List.of("message: 预置方案，未设置成本账簿，如需使用，请另存方案后设置成本账簿。"), runner.view.shown);

        // Task row 1 (item 2) passes, but task row 2 (item 1) lacks the scheme setting it
        // requires, so the message names step 1, row 2.
        runner = SettleFixture.run("CalculateSettlePlugin", """
                {"model": {"preset_set": false, "entryentity": [{"stepname": "10", "subentryentity": [
                   {"settleitem": {"ref": "cad_settleitem", "id": 2}, "execute": true},
                   {"settleitem": {"ref": "cad_settleitem", "id": 1}, "execute": true}]}]},
                 "events": [{"event": "afterDoOperation", "key": "distributcal"}]}""");
        // The message ends with a line separator, so each problem is written on its own line.
        assertEquals("message: 核算步骤第1步，任务项第2行，方案设置不能为空。" + System.lineSeparator(), runner.view.shown.get(0));

        // The replace puts an entities key before model: report 900 for account 7 with status 1 is
        // still running, so the account is busy.
        runner = SettleFixture.run("CalculateSettlePlugin", RUN.replace("{\"model\"", """
                {"entities": {"cad_settlereport": [{"id": 900, "costaccount": 7, "status": "1"}]}, "model\""""));
        assertEquals("error: 成本账簿7正在结算中。", runner.view.shown.get(0));

        // An empty cal_sysctrlentity leaves account 7 without a current period.
        runner = SettleFixture.run("CalculateSettlePlugin", RUN.replace("{\"model\"", """
                {"entities": {"cal_sysctrlentity": []}, "model\""""));
        assertEquals("error: 成本账簿7没有当前期间。", runner.view.shown.get(0));
    }

    @Test
    public void runOverSeveralAccountsOpensTheReportList() throws Exception {
        // Two cost accounts, 7 and 8, share one step, 20, with item 3.
        HostRunner runner = SettleFixture.run("CalculateSettlePlugin", """
                {"model": {"preset_set": false,
                   "costaccount": [{"id": 1, "fbasedataid": {"ref": "cal_bd_costaccount", "id": 7}}, {"id": 2, "fbasedataid": {"ref": "cal_bd_costaccount", "id": 8}}],
                   "entryentity": [{"stepname": "20", "subentryentity": [{"settleitem": {"ref": "cad_settleitem", "id": 3}, "execute": true}]}]},
                 "events": [{"event": "afterDoOperation", "key": "distributcal"}]}""");
        // With more than one report the run opens the report list filtered by id instead of a
        // single bill.
        ListShowParameter list = (ListShowParameter) runner.view.formsShown.get(0);
        assertEquals("cad_settlereport", list.getBillFormId());
        // The run writes one report per cost account.
        assertEquals(2, created().size());
        assertTrue(list.getListFilterParameter().getFilter().toString().startsWith("id in"));
    }
}
