/*
 * Helpers on the columns of a list about to be created.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class ListViewUtils {

    /** Hides the columns of these field keys. */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> fieldKeys) {
        for (IListColumn column : args.getListColumns()) {
            if (fieldKeys.contains(column.toString())) {
                column.setVisible(0);
            }
        }
    }
}
