/* Stand-in of the ERP platform that loads these plug-ins: the list's columns about to be created. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns = new ArrayList<>();

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
