/*
 * Rules shared by the price bills and lists. A cost type that prices by date (cad_costtype.enableeffectdate)
 * shows and keeps the effective and expiry dates of its prices; under another one they are hidden. A price is
 * valid until its expiry date; the first price of a dimension (material, aux property, configured code,
 * track number, lot, project) holds from the start, so its effective date can be set only once an earlier
 * price of the same dimension exists. Standard cost and expiry updates run only on audited prices of a
 * simulated cost type.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PriceHelper {
    private static final String[] DIMENSIONS = { "costtype", "material", "auxpty", "configuredcode", "tracknumber", "lot", "project" };

    /** The effective date is open only where an earlier price of the same dimension exists. */
    public static void effectDateEnable(IFormView view, IDataModel model, String entity) {
        DynamicObject bill = model.getDataEntity();
        List<QFilter> filters = new ArrayList<>();
        for (String field : DIMENSIONS) {
            if (bill.containsProperty(field)) {
                Object value = bill.get(field);
                filters.add(new QFilter(field, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
        if (bill.getPkValue() != null) {
            filters.add(new QFilter("id", "!=", bill.getPkValue()));
        }
        view.setEnable(QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0])), "priceeffectdate");
    }

    public static void setVisibleField(long costTypeId, IFormView view) {
        view.setVisible(isPriceByDate(costTypeId), "priceeffectdate", "effectdate", "expdate");
    }

    /** Leaves out the expired prices. */
    public static void filterExpDate(List<QFilter> filters) {
        filters.add(new QFilter("expdate", ">", new Date()).or(QFilter.isNull("expdate")));
    }

    /** Blanks the date cells of the list's rows where the cost type does not price by date. */
    public static void updateDate(BillList billList, String costTypeId, String entity) {
        if (CadEmptyUtils.isEmpty(costTypeId) || isPriceByDate(Long.parseLong(costTypeId))) {
            return;
        }
        for (int i = 0; i < billList.getCurrentListAllRowCollection().size(); i++) {
            billList.setCellFieldValue("effectdate", i, null);
            billList.setCellFieldValue("expdate", i, null);
        }
    }

    public static void hideDate(String costTypeId, BeforeCreateListColumnsArgs args) {
        if (!CadEmptyUtils.isEmpty(costTypeId) && isPriceByDate(Long.parseLong(costTypeId))) {
            return;
        }
        for (IListColumn column : args.getListColumns()) {
            if ("effectdate".equals(column.toString()) || "expdate".equals(column.toString())) {
                column.setVisible(0);
            }
        }
    }

    /** Whether the update may run on the selected prices; if not, the operation is cancelled with a tip. */
    public static boolean checkOperation(BeforeDoOperationEventArgs e, IFormView view, String entity, String costTypeId, String operateKey) {
        String tip = null;
        DynamicObject costType = CadEmptyUtils.isEmpty(costTypeId) ? null : CostTypeHelper.getCostType(Long.parseLong(costTypeId), "type,enableeffectdate");
        List<Object> ids = getSelectIds(e);
        if (costType == null) {
            tip = ResManager.loadKDString("请先选择成本类型。", "PriceHelper_0", "macc-cad-common");
        } else if ("0".equals(costType.getString("type"))) {
            tip = ResManager.loadKDString("核算成本类型不允许此操作。", "PriceHelper_1", "macc-cad-common");
        } else if ("updateeffdate".equals(operateKey) && !costType.getBoolean("enableeffectdate")) {
            tip = ResManager.loadKDString("该成本类型未启用生效日期，不能修改有效期。", "PriceHelper_2", "macc-cad-common");
        } else if (ids.isEmpty()) {
            tip = ResManager.loadKDString("请选择要执行的数据。", "PriceHelper_3", "macc-cad-common");
        } else if (QueryServiceHelper.exists(entity, new QFilter[] { new QFilter("id", "in", ids), new QFilter("billstatus", "!=", "C") })) {
            tip = ResManager.loadKDString("只能对已审核的数据执行此操作。", "PriceHelper_4", "macc-cad-common");
        }
        if (tip != null) {
            view.showTipNotification(tip);
            e.setCancel(true);
        }
        return tip == null;
    }

    public static List<Object> getSelectIds(BeforeDoOperationEventArgs e) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : e.getListSelectedData()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }

    private static boolean isPriceByDate(long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "enableeffectdate");
        return costType != null && costType.getBoolean("enableeffectdate");
    }
}
