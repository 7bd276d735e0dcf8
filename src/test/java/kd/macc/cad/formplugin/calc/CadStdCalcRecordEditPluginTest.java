/*
 * Drives the standard cost calculation record edit plug-in through the host runner with a delete
 * click on the toolbar, then an answer to the close confirmation, whose result text is filled into
 * INPUT. Records 31, 32 and 33 form a chain through their parent references, with 31 as the open
 * model, while 34 stands alone. Results 41, 43 and 44 point at records 31, 33 and 34. The two
 * tests differ only in that answer, and they check what was deleted through EntityStore's journal
 * and the rows that remain.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class CadStdCalcRecordEditPluginTest {

    /**
     * The single %s is the confirmation result, so both tests share the same entities and events
     * and differ only by "Yes" or "Cancel".
     */
    private static final String INPUT = """
            {"plugin": "kd.macc.cad.formplugin.calc.CadStdCalcRecordEditPlugin", "formId": "cad_stdcalcrecord",
             "model": {"id": 31},
             "entities": {
               "cad_stdcalcrecord": [{"id": 31, "material": 501}, {"id": 32, "material": 502, "parent": {"ref": "cad_stdcalcrecord", "id": 31}},
                                     {"id": 33, "material": 503, "parent": {"ref": "cad_stdcalcrecord", "id": 32}}, {"id": 34, "material": 504}],
               "cad_stdcalcresult": [{"id": 41, "record": {"ref": "cad_stdcalcrecord", "id": 31}},
                                     {"id": 43, "record": {"ref": "cad_stdcalcrecord", "id": 33}},
                                     {"id": 44, "record": {"ref": "cad_stdcalcrecord", "id": 34}}]
             },
             "events": [{"event": "beforeItemClick", "key": "bar_delete"},
                        {"event": "confirmCallBack", "callBackId": "confirmClose", "result": "%s"}]}
            """;

    @Test
    public void deleteAfterConfirmRemovesTheRecordItsBomTreeAndTheirResults() throws Exception {
        // On Yes the journal lists results before records: results 41 and 43, for records 31 and
        // 33, then records 31, 32 and 33. Record 32 has no result to delete, and result 44
        // survives because its record 34 is not in the tree under 31.
        HostRunner runner = HostRunner.run(String.format(INPUT, "Yes"));
        assertEquals(2, runner.view.shown.size());
        assertEquals(List.of("deleted cad_stdcalcresult 41", "deleted cad_stdcalcresult 43", "deleted cad_stdcalcrecord 31",
                "deleted cad_stdcalcrecord 32", "deleted cad_stdcalcrecord 33"), EntityStore.JOURNAL);
    }

    @Test
    public void cancelledDeleteKeepsEverything() throws Exception {
        HostRunner runner = HostRunner.run(String.format(INPUT, "Cancel"));
        // On Cancel the second shown entry reports the bar_delete click as cancelled, the journal
        // stays empty and all four records remain.
        assertEquals("item bar_delete cancelled", runner.view.shown.get(1));
        assertEquals(List.of(), EntityStore.JOURNAL);
        assertEquals(4, EntityStore.rows("cad_stdcalcrecord").size());
    }
}
