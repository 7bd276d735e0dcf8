/* Stand-in of the ERP platform that loads these plug-ins: the list control over the rows of the listed entity, with the rows
 * selected and the cell values the plug-in sets. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.host.EntityStore;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** What the plug-in did to the list: cell values set, filters refreshed with, data cleared. */
    public final List<String> shown = new ArrayList<>();
    private FilterParameter clientQueryFilterParameter;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The rows the list shows: those of the listed entity, in store order. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : EntityStore.rows(view.getFormShowParameter().getFormId())) {
            rows.add(new ListSelectedRow(row.getPkValue()));
        }
        return rows;
    }

    public void setCellFieldValue(String field, int row, Object value) {
        shown.add("cell " + field + " " + row + ": " + value);
    }

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        clientQueryFilterParameter = parameter;
    }

    public void refreshData() {
        shown.add("refreshed with " + (clientQueryFilterParameter == null ? "[]" : clientQueryFilterParameter.getQFilters()));
    }

    public void refresh() {
        shown.add("refreshed");
    }

    public void clearData() {
        shown.add("cleared");
    }
}
