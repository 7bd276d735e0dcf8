/*
 * Tests the resource rate list plug-in through PriceFixture. The tests cover auto pricing from
 * actual rates, purchase pricing from the latest purchase prices, and the refusals for accounting
 * cost types and missing rules. They also check the pricing_res mutex that guards a cost type
 * while pricing runs. The LIST template takes the page-cached cost type and the events.
 */
package kd.macc.cad.formplugin.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;

public class ResourceRateListPluginTest {

    private static final String LIST = """
            {"formId": "cad_resourcerate", "appId": "sca", "controls": {"billlistap": "BillList"}, "pageCache": {"CostType": "%s"},
             "events": [%s]}""";

    private static HostRunner run(String costType, String events) throws Exception {
        return PriceFixture.run("ResourceRateListPlugin", String.format(LIST, costType, events));
    }

    @Test
    public void autoPricingAveragesActualRatesAndPurchasePricingBooksTheLatestPurchasePrices() throws Exception {
        // afterBindData precedes the two pricing clicks on cost type 10.
        HostRunner runner = run("10", """
                {"event": "afterBindData"}, {"event": "itemClick", "key": "autopricing"}, {"event": "itemClick", "key": "purpricing"}""");
        assertTrue(runner.view.shown.contains("success: 成功引入1条数据。"));
        assertTrue(runner.view.shown.contains("success: 已取价到最新数据。"));
        DynamicObject gear = EntityStore.find("cad_resourcerate", 621L);
        assertEquals(0, new BigDecimal("13.0").compareTo(gear.getBigDecimal("amount")));
        // The updated rate records purchase order PO-402 as its data source.
        assertEquals("PO-402", gear.getString("datasrc"));
        DynamicObject shaft = EntityStore.find("cad_resourcerate", 622L);
        assertEquals(0, new BigDecimal("7.5").compareTo(shaft.getBigDecimal("amount")));
        // The shaft rate gets the purchase amount 7.5 with quantity zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(shaft.getBigDecimal("qty")));
        // Each of the two changed rates leaves one calculation data change row.
        assertEquals(2, EntityStore.rows("cad_calcdatachange").size());
        // A null result means the mutex for cost type 10 was free after pricing and this call has
        // now taken it, so the next line releases it for later runs.
        assertNull(CalcMutexHelper.checkAndRequireXMutex("pricing_res", Set.of(10L)));
        CalcMutexHelper.releaseXMutex("pricing_res", Set.of(10L));
    }

    @Test
    public void purchasePricingRunTwiceUpdatesTheRateItAddedTheFirstTime() throws Exception {
        // Inserting an entities key before "events" seeds audited rate 621 for resource 601;
        // purchase pricing then runs twice in one run.
        PriceFixture.run("ResourceRateListPlugin", String.format(LIST.replace("\"events\"", """
                "entities": {"cad_resourcerate": [{"id": 621, "costtype": 10, "resource": 601, "calcbasis": "002", "billstatus": "C"}]}, "events\""""),
                "10", "{\"event\": \"itemClick\", \"key\": \"purpricing\"}, {\"event\": \"itemClick\", \"key\": \"purpricing\"}"));
        // Sorting makes the check independent of store order; the list still has two rows, so the
        // second run updated the rate for 602 it added the first time instead of adding another.
        assertEquals(List.of("601 13.0", "602 7.5"), EntityStore.rows("cad_resourcerate").stream()
                .map(r -> r.getLong("resource.id") + " " + r.getBigDecimal("amount")).sorted().toList());
    }

    @Test
    public void pricingIsRefusedForAccountingCostTypesWithoutARuleOrWhileTheCostTypeIsLocked() throws Exception {
        // Cost type 11 is refused by both buttons: auto pricing only accepts a simulation cost
        // type, and purchase pricing needs the rule's cost element and sub-element set.
        HostRunner accounting = run("11", """
                {"event": "itemClick", "key": "autopricing"}, {"event": "itemClick", "key": "purpricing"}""");
        assertEquals(List.of("tip: 自动取价仅支持模拟成本属性的成本类型。", "tip: 请先设置采购取价规则的成本要素和子要素。"), accounting.view.shown);
        // The refusals left the mutex free; taking it here makes the next run find cost type 10
        // busy.
        assertNull(CalcMutexHelper.checkAndRequireXMutex("pricing_res", Set.of(10L)));
        // The finally block releases the mutex even if an assertion fails, so other tests are not
        // blocked.
        try {
            HostRunner locked = run("10", """
                    {"event": "itemClick", "key": "purpricing"}""");
            assertEquals(List.of("error: 10正在执行中，请稍后再试。"), locked.view.shown);
            // An empty JOURNAL shows that the locked run saved and deleted nothing.
            assertEquals(List.of(), EntityStore.JOURNAL);
        } finally {
            CalcMutexHelper.releaseXMutex("pricing_res", Set.of(10L));
        }
    }
}
