/*
 * Unique keys of calculation dimensions (material, aux property, configured code, track number, project,
 * lot, and further named ones): the values joined in that order, kept once each in cad_keycol (keycol)
 * under an id.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

public class CalcKeyHelper {
    private static final List<String> DIMENSIONS = List.of("material", "auxproperty", "configuredcode", "tracknumber", "project", "lot");

    /** The key of the values; with create, a key not kept yet is kept under a new id, else its id is 0. */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> otherDimensions, boolean create) {
        List<String> parts = new ArrayList<>();
        List<String> dimensions = new ArrayList<>(DIMENSIONS);
        dimensions.addAll(otherDimensions);
        for (String dimension : dimensions) {
            Object value = values.get(dimension);
            parts.add(value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                    : value == null || "".equals(value) ? "0" : String.valueOf(value));
        }
        String keycol = String.join("|", parts);
        DynamicObject kept = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter("keycol", "=", keycol).toArray());
        if (kept != null) {
            return new Keycol(kept.getLong("id"), keycol);
        }
        if (!create) {
            return new Keycol(0L, keycol);
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        row.set("keycol", keycol);
        SaveServiceHelper.save(new DynamicObject[] { row });
        return new Keycol(row.getLong("id"), keycol);
    }
}
