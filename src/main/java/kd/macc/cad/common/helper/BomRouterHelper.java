/*
 * Cost type rules of the BOM and router settings: an analog cost type is a simulated one (type "1").
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BomRouterHelper {
    public static boolean isAnalogCostType(Long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "type");
        return costType != null && "1".equals(costType.getString("type"));
    }

    /** The cost types of the app: the simulated ones in aca, all others elsewhere. */
    public static DynamicObject[] getAllCostTypes(String appNum) {
        return "aca".equals(appNum) ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
    }
}
