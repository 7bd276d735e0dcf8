/*
 * Exercises the basic production allocation list plug-in on the feealloc.json rows, chiefly the
 * import of fees together with what the earlier allocation steps passed on. IMPORT takes
 * positional arguments: %1$s is the non-production bill status, %2$s the auxiliary bill status and
 * %3$s the cost center that owns the allocation standards. PLANTS fills the page cache's plant
 * list. Import runs as afterDoOperation with importcollc, followed by the importResult closed
 * callback. Other tests cover unconfirm and the allocation report.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class MfgBasicAllocListPluginTest {

    /**
     * Non-production bill 11 gives 25 to 802 and 75 to 803, and auxiliary bill 71 gives 55 to 803.
     * Standards 44 and 45 split the basic allocation between receivers 901 and 902 in a ratio of 2
     * to 1.
     */
    private static final String IMPORT = """
            {"formId": "cad_basicalloc", "entities": {
              "cad_nonprodalloc": [{"id": 11, "billno": "NP-11", "org": 100, "costaccount": 7, "period": 2601, "costcenter": 801, "allocstatus": "%1$s",
               "entryentity": [{"id": 111, "receiver": 802, "allocamount": 25}, {"id": 112, "receiver": 803, "allocamount": 75}]}],
              "cad_auxprodalloc": [{"id": 71, "billno": "AP-71", "org": 100, "costaccount": 7, "period": 2601, "costcenter": 802, "allocstatus": "%2$s",
               "entryentity": [{"id": 711, "receiver": 803, "allocamount": 55}]}],
              "cad_allocstd": [{"id": 44, "org": 100, "costaccount": 7, "costcenter": %3$s, "allocbill": "cad_basicalloc", "receiver": 901, "standard": 2},
                               {"id": 45, "org": 100, "costaccount": 7, "costcenter": %3$s, "allocbill": "cad_basicalloc", "receiver": 902, "standard": 1}]},
             "events": [{"event": "beforeCreateListColumns", "columns": ["billno", "productgroup.name"]},
                        {"event": "afterDoOperation", "key": "importcollc"}, {"event": "closedCallBack", "actionId": "importResult"}]}""";

    @Test
    public void importTakesPoolFeesAndWhatTheEarlierStepsGave() throws Exception {
        // The import passes with non-production allocated, auxiliary confirmed and the standards
        // on 803. The productgroup.name column is hidden while the list columns are built.
        HostRunner runner = FeeAllocFixture.run("MfgBasicAllocListPlugin", String.format(IMPORT, "B", "C", 803));
        assertTrue(runner.view.shown.contains("column productgroup.name hidden"));
        assertTrue(runner.view.shown.contains("success: 成功生成1张单据，下游分配单需要重新引入。"));
        DynamicObject bill = EntityStore.rows("cad_basicalloc").get(0);
        // One bill for 200 is made, with receivers 901 then 902 in the order of standards 44 and
        // 45.
        assertEquals("200", bill.getBigDecimal("amount").toPlainString());
        assertEquals(List.of(901L, 902L), bill.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("receiver")).toList());
    }

    /**
     * Here cost centers 802 and 803 each have their own standard, so each can yield a bill.
     */
    private static final String PLANTS = """
            {"formId": "cad_basicalloc", "pageCache": {"org": ["100"], "costaccount": "7", "manuorg": %s}, "entities": {
              "cad_nonprodalloc": [{"id": 11, "org": 100, "costaccount": 7, "period": 2601, "costcenter": 801, "allocstatus": "B",
               "entryentity": [{"id": 111, "receiver": 802, "allocamount": 25}, {"id": 112, "receiver": 803, "allocamount": 75}]}],
              "cad_allocstd": [{"id": 44, "org": 100, "costaccount": 7, "costcenter": 802, "allocbill": "cad_basicalloc", "receiver": 901, "standard": 1},
                               {"id": 45, "org": 100, "costaccount": 7, "costcenter": 803, "allocbill": "cad_basicalloc", "receiver": 902, "standard": 1}]},
             "events": [{"event": "afterDoOperation", "key": "importcollc"}, {"event": "closedCallBack", "actionId": "importResult"}]}""";

    @Test
    public void importMakesBillsOnlyForTheCostCentersOfThePlantsInScope() throws Exception {
        // With plant 300 only, just cost center 802 gets a bill.
        FeeAllocFixture.run("MfgBasicAllocListPlugin", String.format(PLANTS, "[300]"));
        assertEquals(List.of(802L), EntityStore.rows("cad_basicalloc").stream().map(b -> b.getLong("costcenter")).toList());
    }

    @Test
    public void importGivesEachBillItsOwnNumber() throws Exception {
        // With plants 300 and 400 both centers get bills. Their numbers are sorted before the
        // comparison because the order of creation is not checked.
        FeeAllocFixture.run("MfgBasicAllocListPlugin", String.format(PLANTS, "[300, 400]"));
        assertEquals(List.of("CAD_BASICALLOC-0001", "CAD_BASICALLOC-0002"), EntityStore.rows("cad_basicalloc").stream()
                .map(b -> b.getString("billno")).sorted().toList());
    }

    @Test
    public void importWaitsForConfirmedAuxiliaryBillsAllocatedNonProductionAndStandards() throws Exception {
        // Auxiliary status B is not confirmed, so the import stops with the tip to finish the
        // auxiliary bills.
        HostRunner aux = FeeAllocFixture.run("MfgBasicAllocListPlugin", String.format(IMPORT, "B", "B", 803));
        assertTrue(aux.view.shown.contains("tip: 对应的辅助生产分配单未全部确认，请进行处理"));
        // With the standards moved to 801, the import fails with the no-standards error naming
        // Workshop.
        HostRunner standards = FeeAllocFixture.run("MfgBasicAllocListPlugin", String.format(IMPORT, "A", "C", 801).replace(", \"productgroup.name\"", ""));
        assertTrue(standards.view.shown.contains("message: 引入: 引入失败 / 引入 Error 成本中心Workshop没有基本生产分配标准。"));
        // With the standards back on 803 but the non-production bill unallocated at A, the import
        // shows the message to allocate first.
        HostRunner nonProd = FeeAllocFixture.run("MfgBasicAllocListPlugin", String.format(IMPORT, "A", "C", 803));
        assertTrue(nonProd.view.shown.contains("message: 非生产分配单未全部分配，请先分配。"));
        // None of the three runs leaves a basic allocation bill.
        assertTrue(EntityStore.rows("cad_basicalloc").isEmpty());
    }

    @Test
    public void unconfirmAsksWhenInnerBillsExistAndReportOpensForTheOrg() throws Exception {
        // The input has no entities of its own, so the run uses the fixture rows alone.
        HostRunner runner = FeeAllocFixture.run("MfgBasicAllocListPlugin", """
                {"formId": "cad_basicalloc", "events": [{"event": "beforeDoOperation", "key": "op_unconfirm"},
                 {"event": "confirmCallBack", "callBackId": "do_unconfirm", "result": "Yes"}, {"event": "afterDoOperation", "key": "allocreport"}]}""");
        // Unconfirm is cancelled exactly once to ask, and the Yes answer then leads to a refresh.
        assertEquals(1, runner.view.shown.stream().filter(s -> s.equals("operation op_unconfirm cancelled")).count());
        assertTrue(runner.view.shown.contains("operation: refresh"));
        // The allocation report is the last shown entry, and it opens with taskname 3, org 100 and
        // cost account 7 in its custom parameters.
        assertTrue(runner.view.shown.get(runner.view.shown.size() - 1).contains("customParams={taskname=3, orgId=100, accountId=7}"));
    }
}
