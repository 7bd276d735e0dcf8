/* Stand-in of the ERP platform that loads these plug-ins: one row of a list, known by its primary key. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The entry row the list row shows, where the list shows entry rows. */
    public Object getEntryPrimaryKeyValue() {
        return null;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
