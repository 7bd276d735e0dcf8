/* Stand-in of the ERP platform that loads these plug-ins: what gives a list its rows; a plug-in may hand in its own. */
package kd.bos.mvc.list;

public class ListDataProvider {
    /** Whether selecting all rows of the list selects only their primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
