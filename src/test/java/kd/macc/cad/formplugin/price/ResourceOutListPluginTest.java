/*
 * Tests the resource outsourcing price list plug-in through PriceFixture with cost type 10 in the
 * page cache. The LIST template takes the selected ids and the events. The tests cover auto and
 * purchase pricing writing resource prices, and quick update checking audit status before opening
 * its form.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.bos.orm.query.QFilter;

public class ResourceOutListPluginTest {

    private static final String LIST = """
            {"formId": "cad_resourceout", "appId": "sca", "controls": {"billlistap": "BillList"}, "pageCache": {"CostType": "10"},
             "selected": %s, "events": [%s]}""";

    private static HostRunner run(String selected, String events) throws Exception {
        return PriceFixture.run("ResourceOutListPlugin", String.format(LIST, selected, events));
    }

    @Test
    public void autoAndPurchasePricingUpdateTheResourcePriceAndAddOneForAResourceWithoutIt() throws Exception {
        // With nothing selected, autoprice and then purpricing run over the resources of the cost
        // type.
        HostRunner runner = run("[]", """
                {"event": "itemClick", "key": "autoprice"}, {"event": "itemClick", "key": "purpricing"}""");
        assertTrue(runner.view.shown.contains("success: 成功引入1条数据。"));
        assertTrue(runner.view.shown.contains("success: 已取价到最新数据。"));
        // Existing row 641 is updated to amount 13.0.
        assertEquals(0, new BigDecimal("13.0").compareTo(EntityStore.find("cad_resourceout", 641L).getBigDecimal("amount")));
        // Resource 602 had no row, so pricing created one; it is found by resource because its id
        // is generated.
        DynamicObject added = EntityStore.load("cad_resourceout", new QFilter("resource", "=", 602L).toArray()).get(0);
        // The added row gets a generated bill number, the purchase amount 7.5 and bill status C.
        assertEquals("CAD_RESOURCEOUT-0001", added.getString("billno"));
        assertEquals(0, new BigDecimal("7.5").compareTo(added.getBigDecimal("amount")));
        assertEquals("C", added.getString("billstatus"));
    }

    @Test
    public void quickUpdateNeedsAuditedRowsAndPassesTheMaterialsOfReferencedResources() throws Exception {
        // Row 642 has bill number RO2 and is not audited, so the status check fails, the message
        // lists it, and no form opens.
        HostRunner unaudited = run("[641, 642]", """
                {"event": "itemClick", "key": "quickupdate"}""");
        assertEquals(List.of("message: 单据状态校验不通过 / 以下单据未审核，请重新选择，单据编码为：[RO2]"), unaudited.view.shown);
        HostRunner referenced = run("[641]", """
                {"event": "itemClick", "key": "quickupdate"}""");
        FormShowParameter form = referenced.view.formsShown.get(0);
        assertEquals("cad_quickapplyupdate_md", form.getFormId());
        // Only 641 is selected, so the quick update form receives material 501 of the referenced
        // resources and an empty set for resources without a reference.
        assertEquals(Set.of(501L), form.getCustomParam("resourceMatIds"));
        assertEquals(Set.of(), form.getCustomParam("resourcesByNoRef"));
    }
}
