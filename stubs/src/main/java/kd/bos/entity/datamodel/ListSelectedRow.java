/* Stand-in of the ERP platform that loads these plug-ins: one row of a list, known by its primary key, with the bill status it shows. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String billStatus;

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

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
