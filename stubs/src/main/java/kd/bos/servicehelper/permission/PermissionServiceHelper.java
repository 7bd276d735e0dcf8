/* Stand-in of the ERP platform that loads these plug-ins: the permission service, answering from store rows of
 * perm_userpermitem (user, entitynum, permitem, org): a user holds a permission item on an entity when such a row exists, in
 * its org, or in every org when it names none. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the entity, else 0. */
    public static int checkFunctionPermission(long userId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entitynum", "=", entityNum).and("permitem", "=", permItemId);
        return EntityStore.load("perm_userpermitem", filter.toArray()).isEmpty() ? 0 : 1;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entitynum", "=", entityNum).and("permitem", "=", permItemId);
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : EntityStore.load("perm_userpermitem", filter.toArray())) {
            all |= row.get("org") == null;
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(all, orgs);
    }
}
