/*
 * Tests the scheme setting plug-in. It lists settlement schemes in scheme_entry, edits the chosen
 * scheme's steps (entryentity) and their tasks (subentryentity), and saves, adds or deletes
 * schemes through operations. Every test except the second input of the lookup and delete tests
 * starts with OPEN and appends its own events after a leading comma. The assertions read the host
 * model, the view's messages and the EntityStore journal.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class SchemeSettingPluginTest {

    /**
     * Creating new data and binding it load the scheme list and show a scheme.
     */
    private static final String OPEN = """
            {"event": "afterCreateNewData"}, {"event": "afterBindData"}""";

    @Test
    public void schemesAreListedShownSavedAddedAndDeleted() throws Exception {
        // Clicking row 0 and then row 1 chooses scheme 202; it is renamed and saved, renamed Copy
        // and added, and the added copy is then deleted.
        HostRunner runner = SettleFixture.run("SchemeSettingPlugin", "{\"events\": [" + OPEN + """
                , {"event": "entryRowClick", "key": "scheme_entry", "row": 0}, {"event": "entryRowClick", "key": "scheme_entry", "row": 1},
                {"event": "propertyChanged", "field": "schemename", "value": "Monthly v2"}, {"event": "afterDoOperation", "key": "savescheme"},
                {"event": "propertyChanged", "field": "schemename", "value": "Copy"}, {"event": "afterDoOperation", "key": "addscheme"},
                {"event": "afterDoOperation", "key": "deletescheme"}]}""");
        // Only the save shows a message; add and delete show none.
        assertEquals(List.of("success: 保存成功"), runner.view.shown);
        assertEquals("Monthly v2", EntityStore.find("cad_settlescheme", 202L).get("name"));
        // The first two words of each JOURNAL entry give action and entity: the save and the add
        // each save, and the delete removes one scheme.
        assertEquals(List.of("saved cad_settlescheme", "saved cad_settlescheme", "deleted cad_settlescheme"),
                EntityStore.JOURNAL.stream().map(s -> s.split(" ")[0] + " " + s.split(" ")[1]).toList());
        // The added copy was chosen, so it was the one deleted; the default scheme is shown again.
        assertEquals(List.of(201L, 202L, 203L), EntityStore.rows("cad_settlescheme").stream().map(r -> (Long) r.getPkValue()).sorted().toList());
        // After the copy is deleted the form shows "Monthly v2" and two schemes in the list again.
        assertEquals("Monthly v2", runner.model.getValue("schemename"));
        assertEquals(2, runner.model.getEntryRowCount("scheme_entry"));
    }

    @Test
    public void chosenItemBringsItsDefaultsAndParallelNeedsBothItemsToAllowIt() throws Exception {
        // Choosing item 1 on step 0, task row 1, brings its defaults; parallel on that row is
        // accepted, but parallel on row 0 of step 1 is refused.
        HostRunner runner = SettleFixture.run("SchemeSettingPlugin", "{\"events\": [" + OPEN + """
                , {"event": "propertyChanged", "field": "settleitem", "value": {"ref": "cad_settleitem", "id": 1},
                   "currentRows": {"entryentity": 0, "subentryentity": 1}},
                {"event": "propertyChanged", "field": "parallel", "value": true, "row": 1, "currentRows": {"entryentity": 0, "subentryentity": 1}},
                {"event": "propertyChanged", "field": "parallel", "value": true, "row": 0, "currentRows": {"entryentity": 1, "subentryentity": 0}}]}""");
        // getValue with a row index reads the current step's task rows, so the step has to be
        // chosen first.
        runner.model.setEntryCurrentRowIndex("entryentity", 0);
        // The default parameter and manual confirmation are copied from settle item 1.
        assertEquals("{\"calcsize\":5}", runner.model.getValue("defaultparam_tag", 1));
        assertEquals(true, runner.model.getValue("mannulconfirm", 1));
        assertEquals(true, runner.model.getValue("parallel", 1));
        runner.model.setEntryCurrentRowIndex("entryentity", 1);
        // Parallel on the first task of step 1 stays false, and the only message is the refusal.
        assertEquals(false, runner.model.getValue("parallel", 0));
        assertEquals(List.of("error: 此执行项和上一步不能并行。"), runner.view.shown);
    }

    @Test
    public void aRowWithoutASettleItemRefusesParallelAndParametersAndTheRevertKeepsEarlierEdits() throws Exception {
        // Clearing the item on step 1, row 0, then adding a task row makes parallel on row 1 fail,
        // because row 0 has no item; the calcparam click fails for the same reason, and closing
        // then asks.
        HostRunner runner = SettleFixture.run("SchemeSettingPlugin", "{\"events\": [" + OPEN + """
                , {"event": "propertyChanged", "field": "settleitem", "value": null, "row": 0, "currentRows": {"entryentity": 1, "subentryentity": 0}},
                {"event": "beforeDoOperation", "key": "btn_addconfig", "currentRows": {"entryentity": 1}},
                {"event": "propertyChanged", "field": "parallel", "value": true, "row": 1, "currentRows": {"entryentity": 1, "subentryentity": 1}},
                {"event": "click", "key": "calcparam"}, {"event": "beforeClosed"}]}""");
        // getEntryEntity returns the task rows of the current step, here step 1.
        assertEquals(false, runner.model.getEntryEntity("subentryentity").get(1).get("parallel"));
        assertEquals(List.of("error: 此执行项和上一步不能并行。", "tip: 请先选择执行项。"), runner.view.shown.subList(0, 2));
        // The earlier edits remain unsaved, so closing asks for confirmation.
        assertTrue(runner.view.shown.get(2).startsWith("confirm close"));
    }

    @Test
    public void lookupsAreNarrowedByStepAppAndStartedCostAccounts() throws Exception {
        // The item lookup on step 1 is narrowed to function type 20 and excludes items of the sca
        // app.
        HostRunner runner = SettleFixture.run("SchemeSettingPlugin", "{\"events\": [" + OPEN + """
                , {"event": "beforeF7Select", "key": "settleitem", "currentRows": {"entryentity": 1}},
                {"event": "beforeF7Select", "key": "costaccount"}]}""");
        // The cost account lookup offers only the started cost accounts, 7 and 8.
        assertEquals(List.of("f7 settleitem: [functype = 20 and (appnum != sca)]", "f7 costaccount: [id in [7, 8]]"), runner.view.shown);
        // With no started cost accounts the filter becomes id = 0, which leaves the lookup empty.
        runner = SettleFixture.run("SchemeSettingPlugin", """
                {"entities": {"sca_startstdcost": []}, "events": [{"event": "beforeF7Select", "key": "costaccount"}]}""");
        assertEquals(List.of("f7 costaccount: [id = 0]"), runner.view.shown);
    }

    @Test
    public void unsavedChangesAskBeforeClosingAndDeleteNeedsASelection() throws Exception {
        // Adding a task row to step 1 leaves unsaved changes; the first close is cancelled and the
        // second, answered Yes, closes the form.
        HostRunner runner = SettleFixture.run("SchemeSettingPlugin", "{\"events\": [" + OPEN + """
                , {"event": "beforeDoOperation", "key": "btn_addconfig", "currentRows": {"entryentity": 1}},
                {"event": "beforeClosed"}, {"event": "confirmCallBack", "callBackId": "close", "result": "Cancel"},
                {"event": "beforeClosed"}, {"event": "confirmCallBack", "callBackId": "close", "result": "Yes"}]}""");
        // The added task row takes function type 20 from its step.
        assertEquals("20", runner.model.getEntryEntity("subentryentity").get(1).get("functype"));
        assertTrue(runner.view.shown.get(0).startsWith("confirm close"));
        assertTrue(runner.view.shown.get(1).startsWith("confirm close"));
        assertTrue(runner.view.closed);
        // Without the open events no scheme is chosen, so delete is refused with a tip and the
        // JOURNAL stays empty.
        runner = SettleFixture.run("SchemeSettingPlugin", """
                {"events": [{"event": "afterDoOperation", "key": "deletescheme"}]}""");
        assertEquals(List.of("tip: 请选择要删除的方案"), runner.view.shown);
        assertEquals(List.of(), EntityStore.JOURNAL);
    }
}
