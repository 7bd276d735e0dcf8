/* Stand-in of the ERP platform that loads these plug-ins: a data entity, named property values over a map. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName);
    }

    public Map<String, Object> values() {
        return values;
    }

    /** The value of a property; a dotted path goes through referenced rows, as "settleitem.number"; "id" under a field set by id is that id. */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (values.containsKey(key) || dot < 0) {
            return values.get(key);
        }
        Object ref = values.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if ("id".equals(rest)) {
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
    }

    /** The value of the property at this index, in the order the properties were set. */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || v.toString().isEmpty() ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v == null) {
            v = new DynamicObjectCollection(key);
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
