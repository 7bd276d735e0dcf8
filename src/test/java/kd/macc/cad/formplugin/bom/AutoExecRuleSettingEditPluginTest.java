/*
 * Runs the auto-exec rule edit plug-in through BomFixture on one shared form, whose parent page
 * cache gives the cost type, and checks what each lookup opens with: its filter, or a tip and a
 * cancel when a value it needs is missing. Each test fills the template with the parent's cost
 * type text and the events that follow afterCreateNewData.
 */
package kd.macc.cad.formplugin.bom;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.host.HostRunner;

public class AutoExecRuleSettingEditPluginTest {

    /**
     * The first %s is the parent's cost type and the second is the test's events. Row 0 has source
     * org 100 and group 52, while row 1 has no source org, so a lookup on row 1 lacks a value it
     * needs.
     */
    private static final String EDIT = """
            {"formId": "cad_autoexecrule", "parentPageCache": {"costtype": "%s"},
             "controls": {"costtype": "BasedataEdit", "autoexecorg": "BasedataEdit", "sourceorg": "BasedataEdit", "sourcemanuorg": "BasedataEdit",
                          "matgroupstd": "BasedataEdit", "matgroup": "BasedataEdit"},
             "refFields": {"costtype": "cad_costtype", "matgroupstd": "bd_materialgroupstandard"},
             "model": {"costtype": null, "entryentity": [{"sourceorg": {"ref": "bos_org", "id": 100}, "sourcemanuorg": null, "matgroupstd": null,
                                                          "matgroup": {"ref": "bd_materialgroup", "id": 52}}, {"sourceorg": null, "matgroupstd": null}]},
             "events": [{"event": "afterCreateNewData"}, %s]}""";

    @Test
    public void takesTheParentsCostTypeAndNarrowsEachLookup() throws Exception {
        // The change of matgroupstd to 41 on row 0 comes before the matgroup lookup on that row,
        // so that lookup is expected to be narrowed to standard 41.
        HostRunner runner = BomFixture.run("AutoExecRuleSettingEditPlugin", String.format(EDIT, "10", """
                {"event": "beforeF7Select", "key": "costtype"}, {"event": "beforeF7Select", "key": "sourceorg"},
                {"event": "beforeF7Select", "key": "sourcemanuorg", "row": 0}, {"event": "beforeF7Select", "key": "matgroupstd"},
                {"event": "propertyChanged", "field": "matgroupstd", "value": 41, "row": 0},
                {"event": "beforeF7Select", "key": "matgroup", "row": 0}"""));
        assertEquals(10L, runner.model.getDataEntity().getLong("costtype"));
        // The group lookup leaves out 52, the group that row 0 already holds, and keeps to groups
        // created by source org 100.
        assertEquals(List.of("f7 costtype: [id in [1, 10]]", "f7 sourceorg: [id in [100]]", "f7 sourcemanuorg: [id in [300]]",
                "f7 matgroupstd: [id in [41]]", "f7 matgroup: [standard = 41 and (createorg in [100]), id not in [52]]"), runner.view.shown);
    }

    @Test
    public void lookupsThatNeedAnotherValueFirstAreCancelledWithATip() throws Exception {
        // The cost type is empty and row 1 has no source org, so both lookups lack the value they
        // need.
        HostRunner runner = BomFixture.run("AutoExecRuleSettingEditPlugin", String.format(EDIT, "", """
                {"event": "beforeF7Select", "key": "sourcemanuorg", "row": 1}, {"event": "beforeF7Select", "key": "matgroup", "row": 0}"""));
        // Each tip is followed by the cancel of the lookup that raised it.
        assertEquals(List.of("tip: 请先选择来源核算组织。", "f7 sourcemanuorg cancelled", "tip: 请先填写“成本类型”。", "f7 matgroup cancelled"),
                runner.view.shown);
    }
}
