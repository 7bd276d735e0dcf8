/* Stand-in of the ERP platform that loads these plug-ins: one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.get(field) == null ? null : values.getBigDecimal(field);
    }

    public Boolean getBoolean(String field) {
        return values.getBoolean(field);
    }
}
