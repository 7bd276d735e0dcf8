/* Stand-in of the ERP platform that loads these plug-ins: the permission service, answering from store rows of
 * perm_userpermitem (user, entitynum, permitem): a user holds a permission item on an entity when such a row exists. */
package kd.bos.servicehelper.permission;

import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the entity, else 0. */
    public static int checkFunctionPermission(long userId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entitynum", "=", entityNum).and("permitem", "=", permItemId);
        return EntityStore.load("perm_userpermitem", filter.toArray()).isEmpty() ? 0 : 1;
    }
}
