/* Stand-in of the ERP platform that loads these plug-ins: deletes rows from the in-memory entity store. */
package kd.bos.servicehelper.operation;

import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }
}
