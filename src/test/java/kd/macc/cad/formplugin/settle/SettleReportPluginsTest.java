/*
 * Drives the settlement report list and edit plug-ins, and the settle engine, through
 * SettleFixture, which runs a plug-in class named by string against a JSON script of form events
 * and returns a HostRunner whose view records each shown message, cell and control state in order.
 * Assertions read runner.view.shown by index, the controls, the page cache, and the rows
 * EntityStore holds for cad_settlereport. So each test relies on report 900 and its tasks 901 to
 * 903 being in the store after a run. The engine tests call CalcSettleEngine.dispatchTask directly
 * once a run has filled the store.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.CalcSettleResult;

public class SettleReportPluginsTest {

    /**
     * Class name of the list plug-in, handed to SettleFixture.run.
     */
    private static final String LIST = "SettleReportListPlugin";
    /**
     * Script template for the edit plug-in: String.format puts the events JSON at %s, so an events
     * text must not hold a bare %. The controls map gives each control key its type, which lets
     * getControl results be cast to CountDown and ProgressBar. Some tests splice an "entities"
     * block in front of "pkId" to replace the stored rows.
     */
    private static final String EDIT = """
            {"formId": "cad_settlereport", "pkId": 900,
             "controls": {"subentryentity": "EntryGrid", "entryentity": "CardEntry", "countdownap": "CountDown", "progressbarap": "ProgressBar"},
             "events": [%s]}""";

    /**
     * Finds a task row by id in the first two steps of report 900, or returns null. An id found in
     * step 0 returns before step 1 is touched; otherwise a report with fewer than two steps makes
     * get(1) throw IndexOutOfBoundsException.
     */
    private static DynamicObject task(long id) {
        DynamicObject report = EntityStore.find("cad_settlereport", 900L);
        for (int step = 0; step < 2; step++) {
            for (DynamicObject task : report.getDynamicObjectCollection("entryentity").get(step).getDynamicObjectCollection("subentryentity")) {
                if (task.getLong("id") == id) {
                    return task;
                }
            }
        }
        return null;
    }

    @Test
    public void reportListOffersAccountingOrgsAbortsAfterConfirmAndStartsTheFixedScheme() throws Exception {
        // The current org is 200. The events run in order: filter init, a search for org 100, the
        // abort button and its Yes confirmation, then the toolbar item that starts a run.
        HostRunner runner = SettleFixture.run(LIST, """
                {"formId": "cad_settlereport", "orgId": 200, "events": [
                  {"event": "filterContainerInit", "columns": [{"fieldName": "org.id"}, {"fieldName": "period.id"}]},
                  {"event": "filterContainerSearchClick", "filterValues": {"customfilter": [{"FieldName": ["org.id"], "Value": ["100"]}]}},
                  {"event": "beforeItemClick", "key": "tbl_abortcalc"}, {"event": "confirmCallBack", "callBackId": "abortcalc", "result": "Yes"},
                  {"event": "itemClick", "key": "baritemap1"}]}""");
        // Init lists both orgs with the current org 200 as default. The search re-shows the
        // columns with the searched org 100 as default, and the period column has no options
        // either time.
        assertEquals(List.of("filter column: org.id [100=Org A, 200=Org B] default 200", "filter column: period.id [] default null",
                "filter column: org.id [100=Org A, 200=Org B] default 100", "filter column: period.id [] default null"),
                runner.view.shown.subList(0, 4));
        // Index 5 is not checked; the next check starts at 6.
        assertTrue(runner.view.shown.get(4).startsWith("confirm abortcalc"));
        assertEquals(List.of("operation: abortcalc", "success: 操作成功。", "operation: refresh", "success: 任务发起成功！", "operation: refresh"),
                runner.view.shown.subList(6, 11));
        // Index 1 is the report the start click added, so the store must hold the existing report
        // at index 0 first.
        DynamicObject report = EntityStore.rows("cad_settlereport").get(1);
        assertEquals(1626749165243785216L, report.getLong("costaccount.id"));
        assertEquals(3, report.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void reportListKeepsLookupsAndLinkedListsUntouched() throws Exception {
        // In a lookup the org column gets neither options nor a default.
        HostRunner runner = SettleFixture.run(LIST, """
                {"formId": "cad_settlereport", "lookUp": true, "events": [{"event": "filterContainerInit", "columns": [{"fieldName": "org.id"}]}]}""");
        assertEquals(List.of("filter column: org.id [] default null"), runner.view.shown);
        // When opened as a linked list, the orgs are still offered but the current org is not made
        // the default.
        runner = SettleFixture.run(LIST, """
                {"formId": "cad_settlereport", "orgId": 200, "customParams": {"islinkin": "true"},
                 "events": [{"event": "filterContainerInit", "columns": [{"fieldName": "org.id"}]}]}""");
        assertEquals(List.of("filter column: org.id [100=Org A, 200=Org B] default null"), runner.view.shown);
    }

    @Test
    public void reportEditFailsDeadTasksShowsTheirButtonsAndRerunsAndConfirms() throws Exception {
        // afterBindData comes first, so its error is shown[0]. Recalc is then run on task row 0 of
        // step 0 and confirm on row 1.
        HostRunner runner = SettleFixture.run("SettleReportEditPlugin", String.format(EDIT, """
                {"event": "afterBindData"},
                {"event": "packageData", "key": "subentryentity", "column": "operatecolunm", "row": 0, "items": ["confirm", "recalc", "cancel", "link1"], "hiddenItems": ["link1"]},
                {"event": "afterDoOperation", "key": "recalc", "currentRows": {"entryentity": 0, "subentryentity": 0}},
                {"event": "afterDoOperation", "key": "confirm", "currentRows": {"entryentity": 0, "subentryentity": 1}}"""));
        assertEquals("error: 执行项：Ready,Collect，服务异常重启，设置执行项执行状态为失败。", runner.view.shown.get(0));
        // The cell keeps confirm and recalc and drops cancel and the hidden link1; shown[1] is not
        // checked.
        assertEquals("cell subentryentity 0: [confirm, recalc]", runner.view.shown.get(2));
        // After the recalc the countdown runs and is visible, and progress is reset to 0.
        assertTrue(((CountDown) runner.view.getControl("countdownap")).isRunning());
        assertEquals(Boolean.TRUE, runner.view.visible.get("countdownap"));
        assertEquals(0, ((ProgressBar) runner.view.getControl("progressbarap")).getPercent());
        assertEquals("1", task(901).getString("substatus"));
        assertEquals("2", task(902).getString("substatus"));
        assertEquals("0", task(903).getString("substatus"));
    }

    @Test
    public void reportEditCancelsTheLastWaitingTaskAndStopsRefreshingTheFinishedReport() throws Exception {
        // The spliced entities give report 900 status "1" and a single step, 910, whose task 901
        // is confirmed with substatus "2" and whose task 902 has substatus "0". Cancel then hits
        // row 1, task 902.
        HostRunner runner = SettleFixture.run("SettleReportEditPlugin", String.format(EDIT, """
                {"event": "afterDoOperation", "key": "cancel", "currentRows": {"entryentity": 0, "subentryentity": 1}}, {"event": "afterBindData"},
                {"event": "packageData", "key": "subentryentity", "column": "operatecolunm", "row": 1, "items": ["confirm", "recalc", "cancel"]}""")
                .replace("\"pkId\"", """
                "entities": {"cad_settlereport": [{"id": 900, "costaccount": 9, "period": 202612, "status": "1", "entryentity": [{"id": 910,
                  "subentryentity": [{"id": 901, "execute": true, "substatus": "2", "confirm": true}, {"id": 902, "execute": true, "substatus": "0"}]}]}]},
                "pkId\""""));
        // Only a refresh and an empty operation cell are shown, with no error.
        assertEquals(List.of("operation: refresh", "cell subentryentity 1: []"), runner.view.shown);
        // List.equals compares 100 as an Integer, so the model must hold an Integer for progress,
        // not a Long or BigDecimal.
        assertEquals(List.of("2", 100), List.of(runner.model.getDataEntity().get("status"), runner.model.getDataEntity().get("progress")));
        assertFalse(((CountDown) runner.view.getControl("countdownap")).isRunning());
    }

    private static CalcSettleResult result(String status, boolean confirm) {
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(status);
        result.setConfirm(confirm);
        return result;
    }

    @Test
    public void engineGoesOnAfterSuccessOrConfirmAndWaitsOnConfirmsAndFailures() throws Exception {
        // The empty events list runs nothing; the run only fills the store for the direct engine
        // calls.
        SettleFixture.run("SettleReportEditPlugin", String.format(EDIT, ""));
        // A status "2" result without confirm leaves task 901 at substatus "6".
        CalcSettleEngine.dispatchTask(900L, 901L, "next", result("2", false));
        assertEquals("6", task(901).getString("substatus"));
        // A status "5" result for 902 keeps the next step's task 903 at "0".
        CalcSettleEngine.dispatchTask(900L, 902L, "next", result("5", false));
        assertEquals("0", task(903).getString("substatus"));
        // Once 901 is confirmed, 903 moves to "1".
        CalcSettleEngine.dispatchTask(900L, 901L, "next", result("2", true));
        assertEquals("1", task(903).getString("substatus"));
        DynamicObject report = EntityStore.find("cad_settlereport", 900L);
        // Here too progress must be stored as an Integer for the list comparison to hold.
        assertEquals(List.of("20", 66), List.of(report.get("currstep"), report.get("progress")));
        // Finishing 903 gives the report status "2" and progress 100.
        CalcSettleEngine.dispatchTask(900L, 903L, "next", result("2", false));
        report = EntityStore.find("cad_settlereport", 900L);
        assertEquals(List.of("2", 100), List.of(report.get("status"), report.get("progress")));
    }

    @Test
    public void engineHoldsOnAWarningOfASuccessOnlyTaskAndSkipsCancelledOnes() throws Exception {
        SettleFixture.run("SettleReportEditPlugin", String.format(EDIT, ""));
        // With 901 at status "5", finishing 902 still does not start 903.
        CalcSettleEngine.dispatchTask(900L, 901L, "next", result("5", false));
        CalcSettleEngine.dispatchTask(900L, 902L, "next", result("2", false));
        assertEquals("0", task(903).getString("substatus"));
        // A cancelled 903 is passed with a null result, and the report stays at status "1" while
        // 901 waits.
        CalcSettleEngine.dispatchTask(900L, 903L, "cancelrun", null);
        assertEquals("1", EntityStore.find("cad_settlereport", 900L).get("status"));
        // Confirming 901 then finishes the report and leaves 903 at "3".
        CalcSettleEngine.dispatchTask(900L, 901L, "next", result("2", true));
        assertEquals("2", EntityStore.find("cad_settlereport", 900L).get("status"));
        assertEquals("3", task(903).getString("substatus"));
        // assertTrue(false) fails the test when no exception is thrown; an exception of another
        // type propagates and errors the test.
        try {
            CalcSettleEngine.dispatchTask(900L, 999L, "next", result("2", true));
            assertTrue(false);
        } catch (IllegalArgumentException e) {
            assertEquals("结算报告900没有任务999。", e.getMessage());
        }
    }

    @Test
    public void reportEditOpensTaskPagesStopsRefreshingOnRequestAndRefusesOtherPeriods() throws Exception {
        // The backslash-quotes become \" in the script, which the JSON parser turns back into
        // quotes. So the field value is itself a JSON text: status "2" and one jump page,
        // "Result", that opens cad_calcresult as a bill with param id 55. formatted(jump) fills
        // the inner %s before String.format fills EDIT.
        String jump = "{\\\"status\\\":\\\"2\\\",\\\"jumpPages\\\":[{\\\"name\\\":\\\"Result\\\",\\\"openType\\\":\\\"bill\\\","
                + "\\\"sourcepage\\\":\\\"cad_calcresult\\\",\\\"param\\\":{\\\"id\\\":55}}]}";
        // The jump value is set on task row 0 while step row 1 is current, and the later link1
        // operation uses the same rows.
        HostRunner runner = SettleFixture.run("SettleReportEditPlugin", String.format(EDIT, """
                {"event": "propertyChanged", "field": "jumpparam_tag", "value": "%s", "row": 0, "currentRows": {"entryentity": 1}},
                {"event": "packageData", "key": "subentryentity", "column": "executereport", "row": 0, "items": ["cancel", "link1", "link2"], "hiddenItems": ["link1", "link2"]},
                {"event": "afterDoOperation", "key": "link1", "currentRows": {"entryentity": 1, "subentryentity": 0}},
                {"event": "itemClick", "key": "bar_closeautorefresh"}, {"event": "countDownEnd", "key": "countdownap"}""".formatted(jump)));
        // link1 is un-hidden and labelled with the first jump page's name; link2 has no page and
        // stays hidden.
        assertEquals(List.of("cell subentryentity 0: [cancel, link1(Result)]"), runner.view.shown.subList(0, 1));
        // The opened form is matched by its parameter's string form, which carries formId and
        // pkId, with pkId taken from the page's param id.
        assertTrue(runner.view.shown.get(1).contains("formId=cad_calcresult") && runner.view.shown.get(1).contains("pkId=55"));
        // bar_closeautorefresh stops the countdown and stores "true" in the page cache. The
        // countDownEnd that follows still shows a refresh as shown[2].
        assertFalse(((CountDown) runner.view.getControl("countdownap")).isRunning());
        assertEquals(List.of("true", "operation: refresh"), List.of(runner.view.getPageCache().get("bar_closeautorefresh"), runner.view.shown.get(2)));

        // A fresh run adds a cal_sysctrlentity row for costaccount 9 before confirm is tried on
        // task row 0 of step 0.
        runner = SettleFixture.run("SettleReportEditPlugin", String.format(EDIT, """
                {"event": "afterDoOperation", "key": "confirm", "currentRows": {"entryentity": 0, "subentryentity": 0}}""")
                .replace("\"pkId\"", "\"entities\": {\"cal_sysctrlentity\": [{\"id\": 4, \"costaccount\": 9}]}, \"pkId\""));
        // The refused confirm shows only its error, with no refresh.
        assertEquals(List.of("error: 非账簿当前期间，不允许操作。"), runner.view.shown);
    }
}
