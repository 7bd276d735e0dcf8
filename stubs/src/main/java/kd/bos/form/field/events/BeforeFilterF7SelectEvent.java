/* Stand-in of the ERP platform that loads these plug-ins: a lookup about to open from a filter panel field. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    @Override
    public String toString() {
        return customQFilters + " " + qfilters;
    }
}
