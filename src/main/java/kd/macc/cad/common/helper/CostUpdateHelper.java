/*
 * Rules of the cost update wizard: who may update, whether a target cost type is updated by period
 * (cad_costtype.isupdatebyperiod), whether a confirmation bill is beyond the most rows the inventory
 * parameters (im_invdbparam: key, value; key "costupdatemaxqty") let one update carry, and the result
 * reports of an update bill.
 */
package kd.macc.cad.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CostUpdateHelper {
    private static final String UPDATE_PERM_ITEM = "costupdate";
    private static final Map<String, String> REPORTS = Map.of("costinforpt", "cad_costupdaterpt", "storageinforpt", "cad_storageupdaterpt",
            "productinforpt", "cad_productupdaterpt");

    public static boolean hasUpdatePerm(String entityNum) {
        return PermissionServiceHelper.checkFunctionPermission(RequestContext.get().getCurrUserId(), entityNum, UPDATE_PERM_ITEM) == 1;
    }

    public static boolean isUpdateByPeriod(long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "isupdatebyperiod");
        return costType != null && costType.getBoolean("isupdatebyperiod");
    }

    /** True when no most rows are set, or the confirmation bill holds more rows than that: the update may not go on. */
    public static boolean isEnabledUpdate(long confirmBillId) {
        DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter("key", "=", "costupdatemaxqty").toArray());
        DynamicObject confirmBill = BusinessDataServiceHelper.loadSingle(confirmBillId, "cad_costupdate");
        return param == null || confirmBill == null
                || confirmBill.getDynamicObjectCollection("entryentity").size() > Integer.parseInt(param.getString("value"));
    }

    /** The report of the item over the update bill, or null for an item without a report. */
    public static ReportShowParameter getReportShowParameter(String itemKey, Long updateBillId) {
        if (!REPORTS.containsKey(itemKey)) {
            return null;
        }
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(REPORTS.get(itemKey));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("updatebillid", updateBillId);
        return parameter;
    }
}
