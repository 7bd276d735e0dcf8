/* Stand-in of the ERP platform that loads these plug-ins: saves rows into the in-memory entity store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class SaveServiceHelper {
    /** Saves the rows and gives them back with their ids. */
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            EntityStore.save(row);
        }
        return rows;
    }
}
