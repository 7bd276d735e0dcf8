/*
 * Edits a flat map of string keys to string values as key/value grid rows. beforeBindData parses
 * the JSON "defaultparam" into a Map and adds one row per entry. OK collects the rows back into a
 * HashMap, serializes it to JSON, returns it to the parent and closes. propertyChanged rejects a
 * key that duplicates another row's key by restoring the old value. This keeps keys unique, so no
 * row is lost when the rows are folded back into a map.
 */
package kd.macc.cad.formplugin.settle;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 核算框架 - 通用json编辑器
 */
public class CommonJsonSetPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only OK is registered; closing any other way returns nothing.
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            this.returnDataToParent();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object defaultparam = getView().getFormShowParameter().getCustomParam("defaultparam");
        if(ObjectUtils.isNotEmpty(defaultparam)){
            // This parse has no error handling, so malformed JSON fails while the form is binding
            // its data.
            Map<String, String> entryentityMap = (Map<String, String>) SerializationUtils.fromJsonString((String) defaultparam, Map.class);
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if(!CadEmptyUtils.isEmpty(entryentityMap)){
                // Rows appear in the map's iteration order, not necessarily in the order written
                // in the JSON.
                entryentityMap.forEach((x,y) -> {
                    DynamicObject dynamicObject = entryentity.addNew();
                    dynamicObject.set("key", x);
                    dynamicObject.set("value", y);
                });
            }

            // Read only when a parameter was supplied; it hides both the Cancel and OK buttons.
            Boolean hideflag = (Boolean)this.getView().getFormShowParameter().getCustomParam("hideflag");
            if(hideflag != null && hideflag){
                this.getView().setVisible(false, new String[]{"btncancel"});
                this.getView().setVisible(false, new String[]{"btnok"});
            }
        }
    }

    private void returnDataToParent() {
        DynamicObjectCollection entryentity = (DynamicObjectCollection)getModel().getValue("entryentity");
        // An empty grid still returns the JSON of an empty map.
        Map<String, String> entryentityMap = Maps.newHashMapWithExpectedSize(16);
        if(!entryentity.isEmpty())
            entryentity.forEach(x -> {
                // If two rows shared a key, the later row would overwrite the earlier one.
                entryentityMap.put(x.getString("key"), x.getString("value"));
            });
        String filterString = SerializationUtils.toJsonString(entryentityMap);
        getView().returnDataToParent(filterString);
        getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is inspected.
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = (String)changeData.getNewValue();
        String oldValue = (String)changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        switch (propertyName){
            case "key":
                if(ObjectUtils.isNotEmpty(entryentity)){
                    // The new key is compared with every other row. For example, with rows "a" and
                    // "b", changing row 1 to "a" reports row 2 and restores "b".
                    for(int i = 0; i<entryentity.size(); i++){
                        if(rowIndex != i) {
                            String key = entryentity.get(i).getString("key");
                            if(newValue.equals(key)){
                                getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行，参数名：%2$s 重复", "CommonJsonSetPlugin_1", "macc-cad-formplugin")
                                        , rowIndex + 1, newValue));
                                getModel().setValue("key", oldValue);
                                return;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
