/*
 * Runs the BOM setting list plug-in with a cost type in the page cache and rows 701 and 702
 * selected, then checks the rows it leaves in the EntityStore and the messages it shows. One test
 * walks through refreshing BOMs, setting the calc property and deleting, and the other checks the
 * refusals: an accounting cost type, a refresh already in progress, and a quick update with no
 * purchase price.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.form.operate.MutexHelper;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.bos.orm.query.QFilter;

public class CadBomSettingListPluginTest {

    /**
     * The first %s is the cached cost type id and the second is the events.
     */
    private static final String LIST = """
            {"formId": "cad_bomsetting", "appId": "sca", "controls": {"billlistap": "BillList"}, "pageCache": {"costtype": "%s"},
             "selected": [701, 702], "events": [%s]}""";

    private static HostRunner run(String costType, String events) throws Exception {
        return BomFixture.run("CadBomSettingListPlugin", String.format(LIST, costType, events));
    }

    @Test
    public void refreshesBomsSetsTheCalcPropertyAndGuardsDeleteOfSettingsWithResults() throws Exception {
        // The refresh callback runs with org 100 and both refresh flags on, and batch update then
        // sets matprop "3" on the selected rows.
        HostRunner runner = run("10", """
                {"event": "afterBindData"}, {"event": "itemClick", "key": "refreshbom"},
                {"event": "closedCallBack", "actionId": "refreshBomSetting", "returnData": {"calorgId": 100, "refreshNewMat": true, "refreshMatAttr": true}},
                {"event": "itemClick", "key": "batchupdate"},
                {"event": "closedCallBack", "actionId": "updateMatProp", "returnData": {"matprop": "3"}},
                {"event": "beforeDoOperation", "key": "delete"}""");
        assertEquals(802L, EntityStore.find("cad_bomsetting", 701L).getLong("bom"));
        assertEquals("3", EntityStore.find("cad_bomsetting", 702L).getString("matcalcprop"));
        // A setting for material 503 is looked up by its material rather than its id, and it must
        // point to BOM 803.
        assertEquals(803L, EntityStore.load("cad_bomsetting", new QFilter("material", "=", 503L).toArray()).get(0).getLong("bom"));
        assertTrue(runner.view.shown.contains("tip: 成本BOM设置【编码：BS1】对应的物料存在卷算结果，不能删除"));
        assertTrue(runner.view.shown.contains("operation delete cancelled"));
    }

    @Test
    public void refusesRefreshForAccountingOrLockedCostTypesAndQuickUpdateWithoutPurchasePrice() throws Exception {
        HostRunner accounting = run("11", """
                {"event": "itemClick", "key": "refreshbom"}""");
        assertEquals(List.of("error: 刷新BOM失败，属性为非模拟类型的成本类型不允许操作刷新BOM。"), accounting.view.shown);
        // Holding the refreshbom lock on cost type "10" before the run makes the refresh callback
        // report that a refresh is in progress; the finally block releases the lock so that later
        // runs are not blocked.
        MutexHelper.require("cad_bomsetting", "10", "refreshbom", true, new StringBuilder());
        try {
            HostRunner locked = run("10", """
                    {"event": "closedCallBack", "actionId": "refreshBomSetting", "returnData": {"calorgId": 100}}, {"event": "itemClick", "key": "quickupdate"}""");
            assertEquals(List.of("error: 该成本类型正在进行刷新成本BOM，请稍后执行", "tip: 成本BOM设置单据编号：BS1 没有外购价，不允许更新。"), locked.view.shown);
        } finally {
            MutexHelper.release("cad_bomsetting", "refreshbom", "10");
        }
    }
}
