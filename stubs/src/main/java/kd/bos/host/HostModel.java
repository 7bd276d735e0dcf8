/* Stand-in of the ERP platform that loads these plug-ins: the data model of one open page over its data entity; a change outside beginInit/endInit is passed to the plug-in. */
package kd.bos.host;

import java.util.Map;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListModel;
import kd.bos.dataentity.entity.DynamicObjectType;

public class HostModel implements IDataModel, IListModel {
    private final DynamicObject dataEntity;
    final Map<String, Integer> currentRows = new HashMap<>();
    /** Reference fields and the entity they refer to: an id set on one loads the row, as a base data field does. */
    final Map<String, String> refFields = new HashMap<>();
    AbstractFormPlugin plugin;
    private boolean initializing;
    private boolean changed;

    public HostModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // Here includeEntry is ignored, and the whole row always comes back with its entries. On
        // the platform the flag asks for entry data to be included.
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.containsProperty(key) || entryOf(key) == null ? dataEntity.get(key)
                : getValue(key, getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        DynamicObject rowEntity = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = dataEntity.containsProperty(key) ? null : entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = dataEntity.containsProperty(key) ? null : entryOf(key);
        if (entry == null && row >= 0 && !dataEntity.containsProperty(key) && entries().size() == 1) {
            entry = entries().keySet().iterator().next();
        }
        DynamicObject target = entry == null || row < 0 ? dataEntity : getEntryRowEntity(entry, row);
        if (entry != null && row >= 0) {
            currentRows.put(entry, row);
        }
        if (refFields.containsKey(key) && value != null && !(value instanceof DynamicObject)) {
            value = EntityStore.find(refFields.get(key), value);
        }
        Object old = target.get(key);
        target.set(key, value);
        if (!initializing && !Objects.equals(old, value)) {
            changed = true;
            if (plugin != null) {
                plugin.propertyChanged(new PropertyChangedArgs(key, new ChangeData(row, target, old, value)));
            }
        }
    }

    /** The entry whose rows hold the field, or null for a field of the main entity. */
    private String entryOf(String key) {
        for (Map.Entry<String, DynamicObjectCollection> e : entries().entrySet()) {
            for (DynamicObject row : e.getValue()) {
                if (row.containsProperty(key)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The entries of the page with the rows they show: a sub-entry shows the rows under its parent's current row. */
    private Map<String, DynamicObjectCollection> entries() {
        Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
        collect(dataEntity, entries);
        return entries;
    }

    private void collect(DynamicObject row, Map<String, DynamicObjectCollection> entries) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !entries.containsKey(e.getKey())) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                entries.put(e.getKey(), rows);
                int current = currentRows.getOrDefault(e.getKey(), 0);
                if (current >= 0 && current < rows.size()) {
                    collect(rows.get(current), entries);
                }
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        DynamicObjectCollection rows = entries().get(entry);
        return rows != null ? rows : dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        changed = true;
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        changed = true;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        changed = true;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /**
     * This setValue does less than the other overloads and than the platform. No propertyChanged
     * reaches the plug-in, and the page is not held in init. The key is not matched to its entry
     * or sub-entry. The value goes to the row at index row in the first sub-collection long enough
     * to have it. That sub-collection is found under the row at parentRow of the first main-entity
     * entry long enough to have that row.
     */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && parentRow < ((DynamicObjectCollection) e.getValue()).size()) {
                DynamicObject parent = ((DynamicObjectCollection) e.getValue()).get(parentRow);
                for (Object sub : parent.values().values()) {
                    if (sub instanceof DynamicObjectCollection && row < ((DynamicObjectCollection) sub).size()) {
                        ((DynamicObjectCollection) sub).get(row).set(key, value);
                        changed = true;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public String getChangeDesc() {
        return changed ? "changed" : "";
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
