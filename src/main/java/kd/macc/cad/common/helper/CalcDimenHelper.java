/*
 * Calculation dimensions of a material: its aux property counts only where the material uses aux
 * properties (bd_material.isuseauxpty).
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalcDimenHelper {
    /** The aux property as it affects cost: the given one, or none for a material without aux properties. */
    public static Object getAffectAuxpty(Object material, Object auxpty) {
        DynamicObject mat = material instanceof DynamicObject ? (DynamicObject) material
                : material == null ? null : BusinessDataServiceHelper.loadSingle(material, "bd_material");
        return mat != null && mat.getBoolean("isuseauxpty") ? auxpty : null;
    }
}
