/*
 * Exercises the non-production allocation edit plug-in on bill 11 from the feealloc.json rows,
 * opened in EDIT status. The tests cover allocation on bind and unconfirm, which checks the
 * downstream auxiliary bill 61 before it runs.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class MfgNonProdAllocEditPluginTest {

    @Test
    public void bindAllocatesAnUnallocatedBillOnce() throws Exception {
        // Binding twice allocates once: the bill ends at B, the success message appears a single
        // time, and the manuorg field is visible.
        HostRunner runner = FeeAllocFixture.run("MfgNonProdAllocEditPlugin", """
                {"formId": "cad_nonprodalloc", "pkId": 11, "status": "EDIT", "pageCache": {},
                 "events": [{"event": "afterBindData"}, {"event": "afterBindData"}]}""");
        assertEquals("B", EntityStore.find("cad_nonprodalloc", 11L).getString("allocstatus"));
        assertEquals(1, runner.view.shown.stream().filter(s -> s.equals("success: 分配成功")).count());
        assertEquals(true, runner.view.visible.get("manuorg"));
    }

    @Test
    public void unconfirmAsksFirstWhenDownstreamBillsOfItsPlantExist() throws Exception {
        // The %s is the status of downstream auxiliary bill 61, which belongs to cost center 802.
        String input = """
                {"formId": "cad_nonprodalloc", "pkId": 11, "status": "EDIT", "pageCache": {},
                 "entities": {"cad_auxprodalloc": [{"id": 61, "org": 100, "costaccount": 7, "period": 2601, "costcenter": 802, "allocstatus": "%s"}]},
                 "events": [{"event": "beforeDoOperation", "key": "op_unconfirm"},
                            {"event": "confirmCallBack", "callBackId": "do_unconfirm", "result": "Yes"}]}""";
        // With 61 at B, the first entry is the do_unconfirm confirmation, the operation is
        // cancelled once to ask, and Yes leads to a refresh.
        HostRunner runner = FeeAllocFixture.run("MfgNonProdAllocEditPlugin", String.format(input, "B"));
        assertEquals("confirm do_unconfirm: 反确认会删除下游分配单，请确认是否执行“反确认”操作。", runner.view.shown.get(0));
        assertEquals(1, runner.view.shown.stream().filter(s -> s.equals("operation op_unconfirm cancelled")).count());
        assertTrue(runner.view.shown.contains("operation: refresh"));
        // With 61 confirmed at C, unconfirm is refused with a tip and no refresh follows.
        HostRunner confirmed = FeeAllocFixture.run("MfgNonProdAllocEditPlugin", String.format(input, "C"));
        assertTrue(confirmed.view.shown.contains("tip: 反确认失败。下游辅助生产分配单已经确认，不允许反确认。"));
        assertTrue(confirmed.view.shown.stream().noneMatch(s -> s.equals("operation: refresh")));
    }
}
