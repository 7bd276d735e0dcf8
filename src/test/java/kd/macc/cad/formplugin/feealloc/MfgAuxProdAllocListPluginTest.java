/*
 * Exercises the auxiliary production allocation list plug-in on the feealloc.json rows: import,
 * confirm, unconfirm and allocation. The tests treat allocstatus A, B and C in order as
 * unallocated, allocated and confirmed. Unconfirm takes two steps: beforeDoOperation cancels the
 * operation and asks under do_unconfirm, and a Yes answer then runs it, deleting downstream
 * cad_basicalloc bills. Import and allocation finish through a closed callback with actionId
 * importResult or allocResult.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class MfgAuxProdAllocListPluginTest {

    /**
     * Bill 11 is already allocated at B and gives 25 to cost center 802 and 75 to 803. The first
     * test splices it into its entities.
     */
    private static final String ALLOCATED_NONPROD = """
            "cad_nonprodalloc": [{"id": 11, "billno": "NP-11", "org": 100, "costaccount": 7, "period": 2601, "costcenter": 801, "allocstatus": "B",
             "entryentity": [{"id": 111, "receiver": 802, "allocamount": 25}, {"id": 112, "receiver": 803, "allocamount": 75}]}]""";

    @Test
    public void importTakesTheFeesAndWhatNonProductionGaveTheAuxiliaryCenters() throws Exception {
        HostRunner runner = FeeAllocFixture.run("MfgAuxProdAllocListPlugin", """
                {"formId": "cad_auxprodalloc", "entities": {%s},
                 "events": [{"event": "afterDoOperation", "key": "importcollc"}, {"event": "closedCallBack", "actionId": "importResult"}]}"""
                .formatted(ALLOCATED_NONPROD));
        // The success message counts one bill, and that bill is for cost center 802, one of bill
        // 11's two receivers, in plant 300. Its amount of 55 is compared as a plain string, so
        // 55.00 would not match.
        assertTrue(runner.view.shown.contains("success: 成功生成1张单据，下游分配单需要重新引入。"));
        DynamicObject bill = EntityStore.rows("cad_auxprodalloc").get(0);
        assertEquals(802L, bill.getLong("costcenter"));
        assertEquals("55", bill.getBigDecimal("amount").toPlainString());
        assertEquals(300L, bill.getLong("manuorg.id"));
    }

    @Test
    public void confirmNeedsAllocatedBillsAndUnconfirmAsksBeforeDeletingDownstream() throws Exception {
        // Bill 71 is allocated and carries plant 300, while bill 72 is unallocated and carries no
        // plant.
        HostRunner runner = FeeAllocFixture.run("MfgAuxProdAllocListPlugin", """
                {"formId": "cad_auxprodalloc", "controls": {"billlistap": "BillList"}, "selected": [71, 72],
                 "entities": {"cad_auxprodalloc": [
                   {"id": 71, "billno": "AP-71", "org": 100, "costaccount": 7, "period": 2601, "manuorg": 300, "costcenter": 802, "allocstatus": "B"},
                   {"id": 72, "billno": "AP-72", "org": 100, "costaccount": 7, "period": 2601, "costcenter": 802, "allocstatus": "A"}],
                  "cad_basicalloc": [{"id": 81, "org": 100, "costaccount": 7, "period": 2601, "costcenter": 801, "allocstatus": "B"}]},
                 "events": [{"event": "afterDoOperation", "key": "op_confirm"}, {"event": "beforeDoOperation", "key": "op_unconfirm"},
                            {"event": "confirmCallBack", "callBackId": "do_unconfirm", "result": "Yes"}]}""");
        // Confirm refuses the unallocated bill 72, and that error is the first entry shown.
        assertEquals("error: 单据AP-72未分配，不能确认。", runner.view.shown.get(0));
        // The unconfirm operation is first cancelled so the user can be asked, and the Yes answer
        // then runs it, which refuses bill 72 as not confirmed.
        assertTrue(runner.view.shown.contains("operation op_unconfirm cancelled"));
        assertTrue(runner.view.shown.contains("error: 单据AP-72未确认，不能反确认。"));
        assertEquals("B", EntityStore.find("cad_auxprodalloc", 71L).getString("allocstatus"));
        assertTrue(EntityStore.rows("cad_basicalloc").isEmpty());
    }

    @Test
    public void unconfirmDeletesTheDownstreamBillsOfThePlantInScopeOnly() throws Exception {
        // Only bill 71, confirmed and in plant 300, is selected, and the page cache limits the
        // plants to 300.
        FeeAllocFixture.run("MfgAuxProdAllocListPlugin", """
                {"formId": "cad_auxprodalloc", "controls": {"billlistap": "BillList"}, "selected": [71],
                 "pageCache": {"org": ["100"], "costaccount": "7", "manuorg": [300]},
                 "entities": {"cad_auxprodalloc": [
                   {"id": 71, "billno": "AP-71", "org": 100, "costaccount": 7, "period": 2601, "manuorg": 300, "costcenter": 802, "allocstatus": "C"}],
                  "cad_basicalloc": [{"id": 81, "org": 100, "costaccount": 7, "period": 2601, "costcenter": 801, "allocstatus": "B"},
                                     {"id": 82, "org": 100, "costaccount": 7, "period": 2601, "costcenter": 803, "allocstatus": "C"}]},
                 "events": [{"event": "beforeDoOperation", "key": "op_unconfirm"}, {"event": "confirmCallBack", "callBackId": "do_unconfirm", "result": "Yes"}]}""");
        assertEquals("B", EntityStore.find("cad_auxprodalloc", 71L).getString("allocstatus"));
        // Bill 71 drops back to B. Of the two downstream bills only 82 remains, so 81, with cost
        // center 801, counted as in scope and 82, with 803, did not.
        assertEquals(List.of(82L), EntityStore.rows("cad_basicalloc").stream().map(b -> b.getLong("id")).toList());
    }

    @Test
    public void allocationWithoutSelectionTakesTheWholeScopeOnlyWithThePermission() throws Exception {
        // No bills are selected, so allocation takes every bill in scope, here bill 71 with amount
        // 55 and one receiver. Whether it runs depends on the permitem of the single permission
        // row.
        String input = """
                {"formId": "cad_auxprodalloc", "controls": {"billlistap": "BillList"},
                 "entities": {"perm_userpermitem": [{"id": 1, "user": 1, "entitynum": "cad_auxprodalloc", "permitem": "%s", "org": 100}],
                  "cad_auxprodalloc": [{"id": 71, "billno": "AP-71", "org": 100, "costaccount": 7, "period": 2601, "costcenter": 802,
                   "allocstatus": "A", "amount": 55, "entryentity": [{"id": 711, "receiver": 803, "standard": 1}]}]},
                 "events": [{"event": "afterDoOperation", "key": "allocation"}, {"event": "closedCallBack", "actionId": "allocResult"}]}""";
        // With the first permitem value allocation succeeds, and the single receiver 803, with
        // standard 1, takes the whole 55.
        HostRunner runner = FeeAllocFixture.run("MfgAuxProdAllocListPlugin", String.format(input, "80513208000000ac"));
        assertTrue(runner.view.shown.contains("success: 分配成功"));
        assertEquals(List.of("55"), EntityStore.find("cad_auxprodalloc", 71L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBigDecimal("allocamount").toPlainString()).toList());
        // With permitem other, the run shows the missing-permission tip and bill 71 stays
        // unallocated at A.
        HostRunner denied = FeeAllocFixture.run("MfgAuxProdAllocListPlugin", String.format(input, "other"));
        assertTrue(denied.view.shown.contains("tip: 您没有\"辅助生产分配\"的\"分配\"操作的功能权限"));
        assertEquals("A", EntityStore.find("cad_auxprodalloc", 71L).getString("allocstatus"));
    }
}
