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
}
