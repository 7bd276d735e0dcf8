/*
 * Exercises the cost center fee allocation edit plug-in on bill 21 from the feealloc.json rows,
 * opened in EDIT status under the eca app. Binding an unallocated bill with an empty page cache
 * allocates it and runs op_confirm. An explicit allocation without standards reports errors and
 * leaves the bill unchanged.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class MfgFeeAllocCostcenterEditPluginTest {

    @Test
    public void ecaBillIsAllocatedOnBindAndConfirmed() throws Exception {
        // Binding allocates bill 21 as 60.00 and 30.00, compared as plain strings so the two
        // decimals are pinned, and then runs op_confirm. Under eca the allocexpenseitem field is
        // hidden and projectnumber is shown.
        HostRunner runner = FeeAllocFixture.run("MfgFeeAllocCostcenterEditPlugin", """
                {"formId": "cad_mfgfeeallocco", "appId": "eca", "pkId": 21, "status": "EDIT", "pageCache": {},
                 "events": [{"event": "beforeBindData"}, {"event": "afterBindData"}]}""");
        assertEquals(List.of("60.00", "30.00"), EntityStore.find("cad_mfgfeeallocco", 21L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBigDecimal("allocamount").toPlainString()).toList());
        assertTrue(runner.view.shown.contains("operation: op_confirm"));
        assertEquals(false, runner.view.visible.get("allocexpenseitem"));
        assertEquals(true, runner.view.visible.get("projectnumber"));
    }

    @Test
    public void billWithoutStandardsFailsAndStaysUnallocated() throws Exception {
        // The input replaces bill 21 with one of amount 90 and no entries, and the page cache
        // holds isAutoAlloc for 21.
        HostRunner runner = FeeAllocFixture.run("MfgFeeAllocCostcenterEditPlugin", """
                {"formId": "cad_mfgfeeallocco", "appId": "eca", "pkId": 21, "status": "EDIT", "pageCache": {"isAutoAlloc": "21"},
                 "entities": {"cad_mfgfeeallocco": [{"id": 21, "billno": "CO-21", "allocstatus": "A", "amount": 90, "entryentity": []}]},
                 "events": [{"event": "afterDoOperation", "key": "allocation"}]}""");
        // Allocation reports the missing standards for CO-21 and then the general failure that
        // points to the allocation report. It never confirms, and the bill stays at A.
        assertTrue(runner.view.shown.contains("error: 单据CO-21没有分配标准，不能分配。"));
        assertTrue(runner.view.shown.contains("error: 分配失败，详情请点击分配报告查询。"));
        assertTrue(runner.view.shown.stream().noneMatch(s -> s.equals("operation: op_confirm")));
        assertEquals("A", EntityStore.find("cad_mfgfeeallocco", 21L).getString("allocstatus"));
    }
}
