/*
 * Exercises the list behaviour of the fee allocation list plug-ins on the feealloc.json rows:
 * toolbar clicks with a selection, the list filter and the import checks. The second test swaps in
 * MfgNonProdAllocListPlugin through the input's plugin key, which takes precedence over the
 * fixture, and sets the org, cost account and period through the page cache.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.HostRunner;

public class MfgAllocBaseListPluginTest {

    @Test
    public void voucherNeedsConfirmedRowsAndListKeepsPermittedPlants() throws Exception {
        // With bills 12 and 11 selected, only one of the two clicks is cancelled, and the tip asks
        // for confirmed bills.
        HostRunner runner = FeeAllocFixture.run("MfgAllocBaseListPlugin", """
                {"formId": "cad_nonprodalloc", "controls": {"billlistap": "BillList"}, "selected": [12, 11],
                 "events": [{"event": "beforeItemClick", "key": "tbl", "operationKey": "allocation"},
                            {"event": "beforeItemClick", "key": "tbl", "operationKey": "generatevoucher"}, {"event": "setFilter"}]}""");
        assertEquals(1, runner.view.shown.stream().filter(s -> s.equals("item tbl cancelled")).count());
        assertTrue(runner.view.shown.contains("tip: 操作失败，请选择已确认的单据。"));
        // The filter keeps plants 300 and 400 plus 0. The filter text is passed as the assertion
        // message, so a failure shows it.
        assertTrue(runner.filters.get(0), runner.filters.get(0).contains("manuorg in [300, 400, 0]"));
    }

    @Test
    public void importStopsOnAnotherPeriodOrAClosedPlant() throws Exception {
        String input = """
                {"formId": "cad_nonprodalloc", "plugin": "kd.macc.cad.formplugin.feealloc.MfgNonProdAllocListPlugin",
                 "pageCache": {"org": ["100"], "costaccount": "7", "period": "%s"}, "entities": {"cal_closeaccount": [%s]},
                 "events": [{"event": "afterDoOperation", "key": "importcollc"}]}""";
        // Period 2602 in the page cache is not the current period, and no close-account rows
        // exist, so the other-period tip stops the import.
        HostRunner otherPeriod = FeeAllocFixture.run("MfgAllocBaseListPlugin", String.format(input, "2602", ""));
        assertTrue(otherPeriod.view.shown.contains("tip: 操作失败。不允许对非当前期间数据进行操作"));
        // With period 2601, a close-account row for org 100, plant 400, cost account 7 and period
        // 2601 stops the import with the closed tip naming Plant 2.
        HostRunner closed = FeeAllocFixture.run("MfgAllocBaseListPlugin",
                String.format(input, "2601", "{\"id\": 1, \"org\": 100, \"manuorg\": 400, \"costaccount\": 7, \"period\": 2601}"));
        assertTrue(closed.view.shown.contains("tip: 生产组织（Plant 2）+成本账簿+当前期间已关账，不允许进行操作。"));
        // Each run shows exactly its own tip, since both lists contain a tip and their sizes add
        // up to 2.
        assertEquals(2, closed.view.shown.size() + otherPeriod.view.shown.size());
    }
}
