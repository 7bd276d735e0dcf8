/*
 * Keeps the settlement schemes of a scheme setting form as rows of cad_settlescheme (name, appnum,
 * isdefault, preset, costaccount, and the steps in entryentity with their tasks in
 * subentryentity). The form lists the app's schemes in the scheme_entry grid (schemeid,
 * schemename), shows the chosen one in its fields, and keeps the chosen scheme's id in the page
 * cache. A preset scheme without cost accounts is flagged in preset_set.
 */
package kd.macc.cad.formplugin.settle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QuerySchemeHolder {
    private static final String SCHEME = "cad_settlescheme";
    private static final String SCHEME_ENTRY = "scheme_entry";
    private static final String CUR_SCHEME = "curschemeid";

    private final IFormView view;
    private final IDataModel model;

    public QuerySchemeHolder(IFormView view) {
        this.view = view;
        this.model = view.getModel();
    }

    public Long getCurSchemeId() {
        String id = view.getPageCache().get(CUR_SCHEME);
        return id == null ? null : Long.valueOf(id);
    }

    /** Lists the app's schemes in the grid. */
    public void initSchemesList() {
        DynamicObjectCollection rows = model.getEntryEntity(SCHEME_ENTRY);
        rows.clear();
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id,name",
                new QFilter("appnum", "=", view.getFormShowParameter().getAppId()).toArray(), "id")) {
            DynamicObject row = rows.addNew();
            row.set("schemeid", scheme.get("id"));
            row.set("schemename", scheme.get("name"));
        }
    }

    /** Shows the default scheme, or the first when none is default. */
    public void setDefaultScheme() {
        DynamicObjectCollection rows = model.getEntryEntity(SCHEME_ENTRY);
        int index = 0;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rows.get(i).get("schemeid"), SCHEME);
            if (scheme != null && scheme.getBoolean("isdefault")) {
                index = i;
                break;
            }
        }
        if (!rows.isEmpty()) {
            setScheme(index);
        }
    }

    /** Shows the scheme of this grid row in the form's fields. */
    public void setScheme(int row) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(model.getEntryEntity(SCHEME_ENTRY).get(row).get("schemeid"), SCHEME);
        DynamicObject data = model.getDataEntity();
        data.set("schemename", scheme.get("name"));
        data.set("costaccount", copy(scheme.getDynamicObjectCollection("costaccount")));
        data.set("entryentity", copy(scheme.getDynamicObjectCollection("entryentity")));
        data.set("preset_set", scheme.getBoolean("preset") && scheme.getDynamicObjectCollection("costaccount").isEmpty());
        view.getPageCache().put(CUR_SCHEME, String.valueOf(scheme.getPkValue()));
        ((EntryGrid) view.getControl(SCHEME_ENTRY)).selectRows(row);
    }

    /** Stores the form's fields in the chosen scheme, or in a new one when none is chosen. */
    public void saveScheme() {
        DynamicObject scheme = getCurSchemeId() == null ? null : BusinessDataServiceHelper.loadSingle(getCurSchemeId(), SCHEME);
        store(scheme == null ? newScheme() : scheme);
    }

    /** Stores the form's fields as a new scheme and chooses it. */
    public void addScheme() {
        store(newScheme());
    }

    /** Deletes the scheme selected in the grid and shows the default one. */
    public void deleteScheme() {
        EntryGrid grid = view.getControl(SCHEME_ENTRY);
        Object schemeId = model.getEntryEntity(SCHEME_ENTRY).get(grid.getSelectRows()[0]).get("schemeid");
        DeleteServiceHelper.delete(SCHEME, new QFilter("id", "=", schemeId).toArray());
        view.getPageCache().remove(CUR_SCHEME);
        initSchemesList();
        setDefaultScheme();
        model.setDataChanged(false);
    }

    /** Shows the chosen scheme again as it is stored, dropping the edits. */
    public void resetScheme() {
        DynamicObjectCollection rows = model.getEntryEntity(SCHEME_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).get("schemeid")).equals(String.valueOf(getCurSchemeId()))) {
                setScheme(i);
            }
        }
        model.setDataChanged(false);
    }

    private DynamicObject newScheme() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME);
        scheme.set("appnum", view.getFormShowParameter().getAppId());
        scheme.set("isdefault", false);
        scheme.set("preset", false);
        return scheme;
    }

    private void store(DynamicObject scheme) {
        DynamicObject data = model.getDataEntity();
        scheme.set("name", data.get("schemename"));
        scheme.set("costaccount", copy(data.getDynamicObjectCollection("costaccount")));
        scheme.set("entryentity", copy(data.getDynamicObjectCollection("entryentity")));
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        initSchemesList();
        DynamicObjectCollection rows = model.getEntryEntity(SCHEME_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).get("schemeid")).equals(String.valueOf(scheme.getPkValue()))) {
                setScheme(i);
            }
        }
        model.setDataChanged(false);
    }

    /** Copies entry rows with their sub-entry rows, so form and store never share a row. */
    private static DynamicObjectCollection copy(DynamicObjectCollection rows) {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject to = copy.addNew();
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                to.set(e.getKey(), e.getValue() instanceof DynamicObjectCollection ? copy((DynamicObjectCollection) e.getValue()) : e.getValue());
            }
        }
        return copy;
    }
}
