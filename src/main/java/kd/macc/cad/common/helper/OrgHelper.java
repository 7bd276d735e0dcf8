/*
 * Orgs as cost accounting sees them. An org's functions are its view types on bos_org
 * (viewtypes, such as "10,04"): "10" is accounting. The orgs a user may see are the rows of
 * perm_userorg (user, org). An accounting org may run several factories (enablemulfactory); its
 * cost centers (bos_costcenter: accountorg, manuorg) then belong to manufacturing orgs.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {
    private static final String ACCOUNTING = "10";

    /** The accounting orgs as filter options, id as value and name as caption. */
    public static List<ComboItem> getAccountOrg(String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,viewtypes", null, "id")) {
            String viewtypes = org.getString("viewtypes");
            if (viewtypes != null && Arrays.asList(viewtypes.split(",")).contains(ACCOUNTING)) {
                items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
            }
        }
        return items;
    }

    /** The accounting orgs the user may see. */
    public static List<Long> getHasPermAccountOrgIds(Long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (ComboItem org : getAccountOrg(null, null)) {
            orgIds.add(Long.valueOf(org.getValue()));
        }
        orgIds.retainAll(getUserOrgIds(userId));
        return orgIds;
    }

    /** The orgs the user may see. */
    public static List<Long> getUserOrgIds(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", new QFilter("user", "=", userId).toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    /** The accounting orgs on which the user holds the permission item for the entity, as filter options. */
    public static List<ComboItem> getOrgComboItems(String entityId, String permItemId, String appId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        List<ComboItem> items = new ArrayList<>();
        for (ComboItem org : getAccountOrg(entityId, appId)) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(Long.valueOf(org.getValue()))) {
                items.add(org);
            }
        }
        return items;
    }

    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemulfactory", new QFilter("id", "=", orgId).toArray());
        return org != null && org.getBoolean("enablemulfactory");
    }

    /** The accounting org's cost centers that belong to the manufacturing orgs. */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appId) {
        Set<Long> centerIds = new HashSet<>();
        QFilter filter = new QFilter("accountorg", "=", orgId).and("manuorg", "in", manuOrgIds);
        for (DynamicObject center : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            centerIds.add(center.getLong("id"));
        }
        return centerIds;
    }
}
