/*
 * Drives the router setting edit plug-in with cost type 10 in the custom params and router 651
 * chosen right after binding, then checks the material rows, the unique keys written on save, the
 * router lookup, and the visible and enabled state of controls. Across the tests the router type
 * is switched, a group is batch-added and a new entry row is added.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;

public class CadRouterSettingEditPluginTest {

    /**
     * Every run starts with one empty material row, a bind, and router 651, before the test's own
     * events.
     */
    private static final String EDIT = """
            {"formId": "cad_routersetting", "customParams": {"costtype": 10},
             "controls": {"costtype": "BasedataEdit", "material": "BasedataEdit", "configuredcode": "BasedataEdit", "tracknumber": "BasedataEdit",
                          "router": "BasedataEdit", "matgroup": "BasedataEdit"},
             "refFields": {"costtype": "cad_costtype", "router": "cad_router", "material": "bd_material", "matgroup": "bd_materialgroup",
                           "auxpty": "bd_auxpty"},
             "model": {"costtype": null, "router": null, "routertype": "", "matgroup": null,
                       "materialentry": [{"material": null, "auxpty": null, "bizctrl": null, "keycol": null, "keycolid": null}]},
             "events": [{"event": "afterBindData"}, {"event": "propertyChanged", "field": "router", "value": 651}, %s]}""";

    @Test
    public void routerAndGroupRebuildTheMaterialRowsAndSaveGivesEachItsUniqueKey() throws Exception {
        // Router type B replaces the rows taken from router 651, auxiliary property 91 is set on
        // rows 0 and 1, and save then writes each row's key.
        HostRunner runner = BomFixture.run("CadRouterSettingEditPlugin", String.format(EDIT, """
                {"event": "propertyChanged", "field": "routertype", "value": "B"},
                {"event": "propertyChanged", "field": "auxpty", "value": 91, "row": 0},
                {"event": "propertyChanged", "field": "auxpty", "value": 91, "row": 1},
                {"event": "beforeF7Select", "key": "router"},
                {"event": "beforeDoOperation", "key": "save"}"""));
        DynamicObjectCollection rows = runner.model.getEntryEntity("materialentry");
        assertEquals(2, rows.size());
        DynamicObject shaft = rows.get(0);
        assertEquals(502L, shaft.getLong("material"));
        assertEquals("可外购", shaft.getString("bizctrl"));
        // The key joins the material and the auxiliary property with four more parts, using 0
        // where a part is empty; here the shaft row is 502 with property 91.
        assertEquals("502|91|0|0|0|0", shaft.getString("keycol"));
        // Row 1 is expected with property 0 even though an event set 91 on it.
        assertEquals("503|0|0|0|0|0", rows.get(1).getString("keycol"));
        // The router lookup leaves out 652.
        assertTrue(runner.view.shown.contains("f7 router: [id not in [652]]"));
        // Batch add is shown for router type B.
        assertEquals(true, runner.view.visible.get("mat_batch_add"));
    }

    @Test
    public void productRouterTakesTheRoutersOwnMaterial() throws Exception {
        // With no change of type, the router type stays "A" and the rows hold only router 651's
        // own material, 501.
        HostRunner runner = BomFixture.run("CadRouterSettingEditPlugin", String.format(EDIT, "{\"event\": \"afterBindData\"}"));
        assertEquals("A", runner.model.getDataEntity().getString("routertype"));
        assertEquals(List.of(501L), runner.model.getEntryEntity("materialentry").stream().map(r -> r.getLong("material")).toList());
    }

    @Test
    public void batchAddWithAnEmptyGroupTakesThePickedGroupsMaterialsAndEnablesOnlyExistingRows() throws Exception {
        // Batch add is followed by setting group 51, which brings in that group's materials.
        HostRunner runner = BomFixture.run("CadRouterSettingEditPlugin", String.format(EDIT, """
                {"event": "itemClick", "key": "mat_batch_add"}, {"event": "propertyChanged", "field": "matgroup", "value": 51}"""));
        DynamicObjectCollection rows = runner.model.getEntryEntity("materialentry");
        // The group's materials 502 and 503 come first, and the empty row comes last.
        assertEquals(Arrays.asList(502L, 503L, null), rows.stream().map(r -> r.get("material") == null ? null : r.getLong("material")).toList());
        // The load saw one row, and only that row's auxiliary property was set.
        assertEquals(Map.of("auxpty#0", false), runner.view.enabled);
    }

    @Test
    public void newEntryLocksTheCurrentRowsAuxProperty() throws Exception {
        // Adding an entry while row 1 is current is expected to disable that row's auxiliary
        // property.
        HostRunner runner = BomFixture.run("CadRouterSettingEditPlugin", String.format(EDIT,
                "{\"event\": \"afterDoOperation\", \"key\": \"newentry\", \"currentRows\": {\"materialentry\": 1}}"));
        assertEquals(false, runner.view.enabled.get("auxpty#1"));
    }
}
