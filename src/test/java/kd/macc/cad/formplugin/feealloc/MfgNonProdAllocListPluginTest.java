/*
 * Tests the manufacturing non-production fee-allocation list plug-in. FeeAllocFixture runs it on a
 * JSON input that gives a form id, seeded entity rows, selected ids and a scripted list of form
 * events. Each test fires an operation key through afterDoOperation, and a closedCallBack event
 * closes the result dialog when the flow needs one. The assertions then read the messages the host
 * view recorded and the rows EntityStore holds afterwards.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class MfgNonProdAllocListPluginTest {

    @Test
    public void reimportDeletesTheBillsWithTheirDownstreamAndMakesOnePerCostCenter() throws Exception {
        // Seeds bill 11 for cost center 801, already confirmed (allocstatus B), and basic
        // allocation bill 51 downstream of it for the same org, account and period; importcollc
        // followed by the importResult dialog closing performs the re-import.
        HostRunner runner = FeeAllocFixture.run("MfgNonProdAllocListPlugin", """
                {"formId": "cad_nonprodalloc", "entities": {"cad_nonprodalloc": [{"id": 11, "org": 100, "costaccount": 7, "period": 2601,
                 "costcenter": 801, "allocstatus": "B"}], "cad_basicalloc": [{"id": 51, "org": 100, "costaccount": 7, "period": 2601,
                 "costcenter": 803, "allocstatus": "A"}]},
                 "events": [{"event": "afterDoOperation", "key": "importcollc"}, {"event": "closedCallBack", "actionId": "importResult"}]}""");
        assertTrue(runner.view.shown.contains("success: 成功生成1张单据，下游分配单需要重新引入。"));
        // The re-import removes the downstream basic allocation rows along with the old bill,
        // which is why the message tells the user that downstream bills must be imported again.
        assertTrue(EntityStore.rows("cad_basicalloc").isEmpty());
        List<DynamicObject> bills = EntityStore.rows("cad_nonprodalloc");
        // Exactly one bill remains and it is for cost center 801, so the confirmed bill was
        // replaced rather than kept beside a new one.
        assertEquals(List.of(801L), bills.stream().map(b -> b.getLong("costcenter")).toList());
        DynamicObject first = bills.get(0);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would not be equal.
        assertEquals(0, first.getBigDecimal("amount").compareTo(new java.math.BigDecimal(100)));
        // The rebuilt bill starts unconfirmed in status A, unlike the confirmed bill it replaced.
        assertEquals("A", first.getString("allocstatus"));
        assertEquals("sca", first.getString("appnum"));
        // The receivers keep their order in the entry, 802 before 803.
        assertEquals(List.of(802L, 803L), first.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("receiver")).toList());
    }

    @Test
    public void reimportWaitsForUnconfirmAndForVouchersToGo() throws Exception {
        // The single %s is the vounum of the downstream row, so one template yields both refusal
        // cases.
        String input = """
                {"formId": "cad_nonprodalloc", "entities": {"cad_mfgfeeallocco": [{"id": 21, "org": 100, "costaccount": 7, "period": 2601,
                 "costcenter": 803, "vounum": "%s"}]}, "events": [{"event": "afterDoOperation", "key": "importcollc"}]}""";
        // An empty voucher number gives the refusal that asks the user to unconfirm all allocation
        // bills before importing again.
        HostRunner confirmed = FeeAllocFixture.run("MfgNonProdAllocListPlugin", String.format(input, ""));
        assertTrue(confirmed.view.shown.contains("tip: 引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。"));
        // A voucher number V-1 on the downstream row gives the refusal that names the voucher
        // instead.
        HostRunner voucher = FeeAllocFixture.run("MfgNonProdAllocListPlugin", String.format(input, "V-1"));
        assertTrue(voucher.view.shown.contains("tip: 下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作"));
        // After the refusal the store still holds two non-production bills, so nothing was
        // deleted.
        assertEquals(2, EntityStore.rows("cad_nonprodalloc").size());
    }

    @Test
    public void allocationSplitsByStandardsAndReportsTheConfirmedBill() throws Exception {
        // The selection names bill 11 twice and bill 12, which is confirmed; allocation, the
        // allocResult dialog closing and then allocreport run in that order.
        HostRunner runner = FeeAllocFixture.run("MfgNonProdAllocListPlugin", """
                {"formId": "cad_nonprodalloc", "controls": {"billlistap": "BillList"}, "selected": [11, 12, 11],
                 "events": [{"event": "afterDoOperation", "key": "allocation"}, {"event": "closedCallBack", "actionId": "allocResult"},
                            {"event": "afterDoOperation", "key": "allocreport"}]}""");
        DynamicObject bill = EntityStore.find("cad_nonprodalloc", 11L);
        assertEquals("B", bill.getString("allocstatus"));
        // The 100 allocated is split by the standards in a 1:2 ratio and rounded to two places:
        // 33.33 + 66.67 = 100.00.
        assertEquals(List.of("33.33", "66.67"), bill.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBigDecimal("allocamount").toPlainString()).toList());
        // Bill NP-12 is refused because it is already confirmed, so the final tip reports a
        // partial failure instead of full success.
        assertTrue(runner.view.shown.contains("error: 单据NP-12已确认，不能分配。"));
        assertTrue(runner.view.shown.contains("tip: 分配完毕，有部分单据分配失败，详情请点击分配报告查询。"));
        // The last item shown is the report form, whose custom params carry task name 1 with org
        // 100 and cost account 7.
        assertTrue(runner.view.shown.get(runner.view.shown.size() - 1).contains("customParams={taskname=1, orgId=100, accountId=7}"));
    }
}
