/* Stand-in of the ERP platform that loads these plug-ins: a list of data entities, such as the rows of an entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String itemName;

    public DynamicObjectCollection() {
        this("row");
    }

    public DynamicObjectCollection(String itemName) {
        this.itemName = itemName;
    }

    public DynamicObjectCollection(String itemName, Collection<DynamicObject> rows) {
        super(rows);
        this.itemName = itemName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemName);
        add(row);
        return row;
    }
}
