/*
 * Small readers over query results.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectHelper {
    /** The long values of the field, one per row. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }
}
