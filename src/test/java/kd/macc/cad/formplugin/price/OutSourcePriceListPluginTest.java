/*
 * Tests the outsourcing price list plug-in through PriceFixture: cost type seeding from the filter
 * panel, auto pricing from audited purchase prices, and the quick update button. Quick update
 * opens update forms, and a background parameter decides how many. run only binds the plug-in
 * name.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

public class OutSourcePriceListPluginTest {

    private static HostRunner run(String input) throws Exception {
        return PriceFixture.run("OutSourcePriceListPlugin", input);
    }

    @Test
    public void filterPanelSeedsTheCostTypeAndAutoPricingTakesTheLatestAuditedPurchasePrice() throws Exception {
        // filterContainerInit with a costtype.name column seeds the cost type into the page cache;
        // tblnew, beforeShowBill for 301 and afterBindData precede the autoprice click.
        HostRunner runner = run("""
                {"formId": "cad_outsourceprice", "appId": "sca", "controls": {"billlistap": "BillList"},
                 "events": [{"event": "filterContainerInit", "columns": [{"fieldName": "costtype.name"}]},
                            {"event": "beforeItemClick", "key": "tblnew"},
                            {"event": "beforeShowBill", "pkId": 301},
                            {"event": "afterBindData"},
                            {"event": "itemClick", "key": "autoprice"}]}""");
        assertEquals("10", runner.view.getPageCache().get("CostType"));
        // Bill 301 gets 13.0 as its price; compareTo ignores scale.
        assertEquals(0, new BigDecimal("13.0").compareTo(EntityStore.find("cad_outsourceprice", 301L).getBigDecimal("price")));
        assertTrue(runner.view.shown.contains("success: 成功引入1条数据。"));
    }

    /**
     * The three %s fill, in order, the page-cached cost type, a JSON array of selected ids, and
     * the isAttTargetCostType background parameter value.
     */
    private static final String QUICK_UPDATE = """
            {"formId": "cad_outsourceprice", "appId": "sca", "controls": {"billlistap": "BillList"}, "pageCache": {"CostType": "%s"},
             "selected": %s, "entities": {"cad_bgparam": [{"id": 1, "key": "isAttTargetCostType", "value": "%s"}]},
             "events": [{"event": "beforeItemClick", "key": "tblnew"}, {"event": "itemClick", "key": "quickupdate"}]}""";

    @Test
    public void quickUpdateOpensOneTabOrSplitsTrackedPricesByTheBackgroundParameter() throws Exception {
        // With the parameter at 0, quick update opens a single form that carries both ids in
        // selection order.
        HostRunner one = run(String.format(QUICK_UPDATE, "10", "[301, 303]", "0"));
        assertEquals(1, one.view.formsShown.size());
        assertEquals(List.of(301L, 303L), one.view.formsShown.get(0).getCustomParam("ids"));
        // With the parameter at 1 the same selection is split into one form per price, 301 first
        // and then 303.
        HostRunner split = run(String.format(QUICK_UPDATE, "10", "[301, 303]", "1"));
        assertEquals(List.of(301L), split.view.formsShown.get(0).getCustomParam("ids"));
        assertEquals(List.of(303L), split.view.formsShown.get(1).getCustomParam("ids"));
    }

    @Test
    public void quickUpdateRefusesUnauditedPricesAndAccountingCostTypes() throws Exception {
        // Selecting 302 yields only the unaudited refusal, so no form is opened.
        HostRunner unaudited = run(String.format(QUICK_UPDATE, "10", "[301, 302]", "0"));
        assertEquals(List.of("tip: 快速更新失败，存在未审核的产品委外标准价目表。"), unaudited.view.shown);
        // With cost type 11, tblnew is refused and cancelled before quick update is refused too,
        // giving exactly these three messages in order.
        HostRunner accounting = run(String.format(QUICK_UPDATE, "11", "[301, 303]", "0"));
        assertEquals(List.of("tip: 核算成本类型的产品委外标准价目表不允许维护。", "item tblnew cancelled", "tip: 该成本类型为核算成本，不能进行快速更新。"),
                accounting.view.shown);
    }
}
