/*
 * Runs the cost-object track repair of the background parameter list: the entities link materials
 * to manufacturing strategies, and SQL seeds t_cad_costobject. After the confirm answer, the test
 * reads the table back over JDBC. A "Yes" answer must clear the track number and configured code
 * only on the matching cost objects and stamp their modify time, while "Cancel" must leave every
 * row as seeded.
 */
package kd.macc.cad.formplugin.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.host.HostRunner;

public class CadBgParamListPluginTest {

    /**
     * Org 100 relates to org 300; materials 11 and 12 are created by 300 under strategies 61 and
     * 62, and material 13 by org 999. The SQL deletes the table first, so each test starts from
     * the same five rows; the %s is the confirm answer.
     */
    private static final String INPUT = """
            {"plugin": "kd.macc.cad.formplugin.calc.CadBgParamListPlugin", "formId": "cad_bgparam",
             "entities": {
               "bos_org": [{"id": 100, "viewtypes": "04"}, {"id": 300, "viewtypes": "05"}],
               "bos_org_biz_relation": [{"id": 1, "org": {"ref": "bos_org", "id": 100}, "fromviewtype": "04",
                                         "toorg": {"ref": "bos_org", "id": 300}, "toviewtype": "05"}],
               "bd_noupdateinvdim": [{"id": 1297144009797647360}, {"id": 1721649779361985536}],
               "bd_manustrategy": [
                 {"id": 61, "noupdateinvdim": [{"fbasedataid": {"ref": "bd_noupdateinvdim", "id": 1297144009797647360}}]},
                 {"id": 62, "noupdateinvdim": [{"fbasedataid": {"ref": "bd_noupdateinvdim", "id": 1721649779361985536}}]}],
               "bd_materialinventoryinfo": [
                 {"id": 71, "createorg": 300, "masterid": 11, "manustrategy": {"ref": "bd_manustrategy", "id": 61}},
                 {"id": 72, "createorg": 300, "masterid": 12, "manustrategy": {"ref": "bd_manustrategy", "id": 62}},
                 {"id": 73, "createorg": 999, "masterid": 13, "manustrategy": {"ref": "bd_manustrategy", "id": 61}}],
               "cad_costobject": [
                 {"id": 1, "probill": 22, "manuorg": 100, "material": 11, "tracknumber": 5, "configuredcode": 0},
                 {"id": 2, "probill": 23, "manuorg": 100, "material": 12, "tracknumber": 0, "configuredcode": 6},
                 {"id": 3, "probill": 24, "manuorg": 100, "material": 13, "tracknumber": 7, "configuredcode": 8},
                 {"id": 4, "probill": 0, "manuorg": 100, "material": 11, "tracknumber": 9, "configuredcode": 0},
                 {"id": 5, "probill": 22, "manuorg": 100, "material": 12, "tracknumber": 9, "configuredcode": 6}]
             },
             "sql": ["DELETE FROM t_cad_costobject",
                     "INSERT INTO t_cad_costobject (fid, ftracknumberid, fconfiguredcodeid) VALUES (1, 5, 0), (2, 0, 6), (3, 7, 8), (4, 9, 0), (5, 9, 6)"],
             "events": [{"event": "beforeItemClick", "key": "costobjecttrack"},
                        {"event": "confirmCallBack", "callBackId": "costobjecttrack_confirm", "result": "%s"}]}
            """;

    /**
     * Reads each row as "id:track/configured", adding " modified" once fmodifytime is set;
     * ordering by fid keeps the list stable for the equality checks.
     */
    private static List<String> costObjects() throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = DB.connection().createStatement()
                .executeQuery("SELECT fid, ftracknumberid, fconfiguredcodeid, fmodifytime IS NOT NULL FROM t_cad_costobject ORDER BY fid")) {
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getLong(2) + "/" + rs.getLong(3) + (rs.getBoolean(4) ? " modified" : ""));
            }
        }
        return rows;
    }

    @Test
    public void repairClearsTrackNumberAndConfiguredCodeOfMatchingCostObjects() throws Exception {
        // The answer "Yes" confirms the repair.
        HostRunner runner = HostRunner.run(String.format(INPUT, "Yes"));
        // A confirm with the callback id is shown first, then the completion message.
        assertTrue(runner.view.shown.get(0).startsWith("confirm costobjecttrack_confirm"));
        assertEquals("message: 修复完成", runner.view.shown.get(1));
        // 1 matches the track-number strategy, 2 and 5 the configured-code one, 5 on 1's production
        // bill; 3's material is another org's and 4 has no production bill.
        assertEquals(List.of("1:0/0 modified", "2:0/0 modified", "3:7/8", "4:9/0", "5:9/0 modified"), costObjects());
    }

    @Test
    public void cancelledRepairChangesNothing() throws Exception {
        // With "Cancel", only the confirm is shown, and all five rows keep their seeded values
        // with no modify time.
        HostRunner runner = HostRunner.run(String.format(INPUT, "Cancel"));
        assertEquals(1, runner.view.shown.size());
        assertEquals(List.of("1:5/0", "2:0/6", "3:7/8", "4:9/0", "5:9/6"), costObjects());
    }
}
