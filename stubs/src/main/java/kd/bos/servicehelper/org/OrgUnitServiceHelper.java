/* Stand-in of the ERP platform that loads these plug-ins: the org service over store rows: bos_org (id, viewtypes such as "04,05")
 * and bos_org_biz_relation (org, fromviewtype, toorg, toviewtype). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** Whether the org has this function (view type), as "10" for accounting. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = EntityStore.find("bos_org", orgId);
        return org != null && org.getString("viewtypes") != null && Arrays.asList(org.getString("viewtypes").split(",")).contains(function);
    }

    /** Orgs related to the param's org: its "toorg" side, or for any other direction its "org" side; with includeSelf, the org itself when it has the target view type. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean toOrg = "toorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(toOrg ? "org" : "toorg", "=", param.getOrgId());
        filter.and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        List<Long> ids = new ArrayList<>();
        DynamicObject self = EntityStore.find("bos_org", param.getOrgId());
        if (param.isIncludeSelf() && self != null && self.getString("viewtypes") != null
                && Arrays.asList(self.getString("viewtypes").split(",")).contains(toOrg ? param.getToViewType() : param.getFromViewType())) {
            ids.add(param.getOrgId());
        }
        for (DynamicObject row : EntityStore.load("bos_org_biz_relation", filter.toArray())) {
            Long id = row.getLong(toOrg ? "toorg" : "org");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
