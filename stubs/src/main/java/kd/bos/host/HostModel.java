/* Stand-in of the ERP platform that loads these plug-ins: the data model of one open page over its data entity; a change outside beginInit/endInit is passed to the plug-in. */
package kd.bos.host;

import java.util.Map;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HostModel implements IDataModel {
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
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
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
        return entry == null ? dataEntity.get(key) : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = dataEntity.containsProperty(key) ? null : entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = dataEntity.containsProperty(key) ? null : entryOf(key);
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
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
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
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
