/*
 * Cost type rules of the price lists and bills. Type "0" is an accounting cost type, whose prices come
 * from accounting and are not kept by hand; type "1" is a simulated one, whose prices are.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PriceCommon {
    /** Stops a new, delete, submit or audit click on the list unless a simulated cost type is chosen. */
    public static void checkType(IFormView view, BeforeItemClickEvent evt, String costTypeId, String tip) {
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择成本类型。", "PriceCommon_0", "macc-cad-formplugin"));
        } else if (!isSimulatedCostType(costTypeId)) {
            evt.setCancel(true);
            view.showTipNotification(String.format(ResManager.loadKDString("核算成本类型的%s不允许维护。", "PriceCommon_1", "macc-cad-formplugin"), tip));
        }
    }

    /** The app's cost types as filter options, id as value and name as caption. */
    public static List<ComboItem> getCostTypeComboItemList(String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject costType : getCostTypes(appId)) {
            items.add(new ComboItem(new LocaleString(costType.getString("name")), costType.getString("id")));
        }
        return items;
    }

    /** The app's cost types: the simulated ones in aca, all others elsewhere. */
    public static DynamicObjectCollection getCostTypes(String appNum) {
        DynamicObjectCollection costTypes = new DynamicObjectCollection("cad_costtype");
        for (DynamicObject costType : BomRouterHelper.getAllCostTypes(appNum)) {
            costTypes.add(costType);
        }
        return costTypes;
    }

    /** The cost type of the bill, as text, or null for a new bill. */
    public static String getCostTypeId(String formId, Object pkId) {
        if (pkId == null) {
            return null;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(formId, "costtype", new QFilter("id", "=", pkId).toArray());
        return bill == null ? null : bill.getString("costtype");
    }

    public static boolean isCalcCostType(String costTypeId) {
        return "0".equals(getType(costTypeId));
    }

    public static boolean isSimulatedCostType(String costTypeId) {
        return "1".equals(getType(costTypeId));
    }

    public static boolean isPermItemPermission(long userId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkFunctionPermission(userId, entityNum, permItemId) == 1;
    }

    private static String getType(String costTypeId) {
        DynamicObject costType = CadEmptyUtils.isEmpty(costTypeId) ? null : CostTypeHelper.getCostType(Long.parseLong(costTypeId), "type");
        return costType == null ? null : costType.getString("type");
    }
}
