/* Stand-in of the ERP platform that loads these plug-ins: loads whole entity rows from the in-memory store, as copies the caller may change and save. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * The selectProperties argument is ignored by every load here, so each row comes back whole, while
 * the platform loads only the listed properties.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return copies(EntityStore.load(entity, filters));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>(EntityStore.load(entity, filters));
        EntityStore.sort(rows, orderBy);
        return copies(rows);
    }

    public static DynamicObject[] load(Object[] pks, String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = EntityStore.find(entity, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return copies(rows);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(pks, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = EntityStore.find(entity, pk);
        return row == null ? null : EntityStore.copy(row);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    private static DynamicObject[] copies(List<DynamicObject> rows) {
        return rows.stream().map(EntityStore::copy).toArray(DynamicObject[]::new);
    }
}
