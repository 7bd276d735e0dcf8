/*
 * Cost type and material rules of the BOM and router settings: an analog cost type is a simulated one
 * (type "1").
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class BomRouterHelper {
    public static boolean isAnalogCostType(Long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "type");
        return costType != null && "1".equals(costType.getString("type"));
    }

    /** The cost types of the app: the simulated ones in aca, all others elsewhere. */
    public static DynamicObject[] getAllCostTypes(String appNum) {
        return "aca".equals(appNum) ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
    }

    /** How the material may be had: made in-house and/or purchased, as its flags (enableproduct, enablepur) allow. */
    public static String getMatBizCtrl(DynamicObject material) {
        List<String> texts = new ArrayList<>();
        if (material.getBoolean("enableproduct")) {
            texts.add(ResManager.loadKDString("可自制", "BomRouterHelper_0", "macc-cad-common"));
        }
        if (material.getBoolean("enablepur")) {
            texts.add(ResManager.loadKDString("可外购", "BomRouterHelper_1", "macc-cad-common"));
        }
        return String.join("、", texts);
    }
}
