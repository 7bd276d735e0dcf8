/*
 * Configured codes (bd_configuredcode: material) and track numbers as the sales orders join them: each
 * entry of sm_salorder (billentry: material, configuredcode, tracknumber) ties a material, a configured
 * code and a track number together. A field of a bill follows the others through these ties.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConfigTrackHelper {
    /** Materials of the sales order entries with the configured code and track number; 0 leaves either out. */
    public static Set<Long> getMaterialBySalOrder(long configuredCodeId, long trackNumberId) {
        return salOrderValues("material", new String[] { "configuredcode", "tracknumber" }, configuredCodeId, trackNumberId);
    }

    /** The configured codes made for the materials. */
    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
        return QueryServiceHelper.queryPrimaryKeys("bd_configuredcode", new QFilter("material", "in", materialIds).toArray(), null, -1);
    }

    /** Track numbers of the sales order entries with the material and configured code; 0 leaves either out. */
    public static Set<Long> getTrackNumIds(long materialId, long configuredCodeId) {
        return salOrderValues("tracknumber", new String[] { "material", "configuredcode" }, materialId, configuredCodeId);
    }

    /** A configured code sets its material. */
    public static void setMaterialValueByConfig(IFormView view, IDataModel model, Integer row) {
        DynamicObject configuredCode = (DynamicObject) getValue(model, "configuredcode", row);
        if (configuredCode != null) {
            DynamicObject code = QueryServiceHelper.queryOne("bd_configuredcode", "material", new QFilter("id", "=", configuredCode.getPkValue()).toArray());
            if (code != null && code.get("material") != null) {
                setValue(model, "material", code.get("material"), row);
            }
        }
    }

    /** A configured code keeps the track number only where a sales order ties the two; the one tied track number is taken. */
    public static void setTrackValueByConfig(IFormView view, IDataModel model, Integer row) {
        DynamicObject configuredCode = (DynamicObject) getValue(model, "configuredcode", row);
        if (configuredCode == null) {
            return;
        }
        Set<Long> trackIds = salOrderValues("tracknumber", new String[] { "configuredcode" }, configuredCode.getLong("id"));
        DynamicObject track = (DynamicObject) getValue(model, "tracknumber", row);
        if (track == null || !trackIds.contains(track.getLong("id"))) {
            setValue(model, "tracknumber", trackIds.size() == 1 ? trackIds.iterator().next() : null, row);
        }
    }

    /** A track number sets the configured code its sales order ties it to, when there is one only. */
    public static void setConfigValueByTrack(IFormView view, IDataModel model, Integer row) {
        DynamicObject track = (DynamicObject) getValue(model, "tracknumber", row);
        if (track == null) {
            return;
        }
        Set<Long> codeIds = salOrderValues("configuredcode", new String[] { "tracknumber" }, track.getLong("id"));
        if (codeIds.size() == 1) {
            setValue(model, "configuredcode", codeIds.iterator().next(), row);
        }
    }

    private static Set<Long> salOrderValues(String field, String[] keys, long... ids) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            if (ids[i] != 0L) {
                filters.add(new QFilter("billentry." + keys[i], "=", ids[i]));
            }
        }
        Set<Long> values = new LinkedHashSet<>();
        for (DynamicObject entry : QueryServiceHelper.query("sm_salorder", "billentry." + field + " value", filters.toArray(new QFilter[0]))) {
            if (entry.getLong("value") != 0L) {
                values.add(entry.getLong("value"));
            }
        }
        return values;
    }

    private static Object getValue(IDataModel model, String field, Integer row) {
        return row == null ? model.getValue(field) : model.getValue(field, row);
    }

    private static void setValue(IDataModel model, String field, Object value, Integer row) {
        if (row == null) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
    }
}
