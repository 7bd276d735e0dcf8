/* Stand-in of the ERP platform that loads these plug-ins: queries over the in-memory entity store, giving flat rows of the selected fields. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return EntityStore.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.find(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : EntityStore.query(entity, "id", filters, orderBy, limit)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        // This stub ignores the algo key and fetches all matching rows at once into the data set.
        return new DataSet(EntityStore.query(entity, selectFields, filters, orderBy, -1));
    }
}
