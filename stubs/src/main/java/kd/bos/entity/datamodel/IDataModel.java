/* Stand-in of the ERP platform that loads these plug-ins: the data model of a form: its main entity and entry rows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    void setEntryCurrentRowIndex(String entry, int row);

    /** Sets a field of a sub-entry row under the given row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    /** A description of what was changed since the data was loaded. */
    String getChangeDesc();
}
