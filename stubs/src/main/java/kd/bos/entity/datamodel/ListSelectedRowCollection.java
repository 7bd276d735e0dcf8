/* Stand-in of the ERP platform that loads these plug-ins: rows of a list, such as the selected ones. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The rows as bills: one row per bill, whatever entry rows were selected. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        for (ListSelectedRow row : this) {
            if (bills.stream().noneMatch(b -> java.util.Objects.equals(b.getPrimaryKeyValue(), row.getPrimaryKeyValue()))) {
                bills.add(row);
            }
        }
        return bills;
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
