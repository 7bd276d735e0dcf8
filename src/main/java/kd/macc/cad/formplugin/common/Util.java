/*
 * Form helpers shared by the price and BOM plug-ins.
 */
package kd.macc.cad.formplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class Util {
    /**
     * The aux property is open only for a material that uses aux properties (isuseauxpty), the description
     * version only for one that keeps versions (isenablematversion); a closed field is cleared.
     */
    public static void ctrlVerAndAuxpty(IFormView view) {
        DynamicObject material = (DynamicObject) view.getModel().getValue("material");
        ctrl(view, "auxpty", material != null && material.getBoolean("isuseauxpty"));
        ctrl(view, "matversion", material != null && material.getBoolean("isenablematversion"));
    }

    private static void ctrl(IFormView view, String field, boolean enable) {
        view.setEnable(enable, field);
        if (!enable && view.getModel().getValue(field) != null) {
            view.getModel().setValue(field, null);
        }
    }

    /** Opens the dialog that copies the selected rows of the entity to other cost types. */
    public static void openSyncCostTypeView(IFormView view, String entityNum, ListSelectedRowCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_synccosttype");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNum", entityNum);
        parameter.setCustomParam("ids", ids);
        view.showForm(parameter);
    }
}
