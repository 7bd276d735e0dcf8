/* Stand-in of the ERP platform that loads these plug-ins: saves rows into the in-memory entity store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = EntityStore.save(rows[i]);
        }
        return ids;
    }
}
