/*
 * Serves the list page of outsourced product standard price entries (entity "cad_outsourceprice"),
 * keeping one selected cost type id in the page cache under "CostType" and steering the list by
 * it. The filter panel seeds that cache from its first cost type item, and search clicks update
 * it. getCacheCostType fills it on demand from a default lookup. Bill opening, column layout, date
 * handling, auto pricing, quick update and the update dialogs all read it. Toolbar clicks first
 * run a cost type check, then dispatch to sync, auto pricing or quick update. The update
 * operations open modal forms whose close callbacks refresh the list.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * Declares no fields; state shared between events lives in the page cache, where "CostType" holds
 * a cost type id as a string.
 */
public class OutSourcePriceListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click listeners on toolbar "bar_new" so its items reach beforeItemClick and
        // itemClick.
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Upper-casing makes the match case-insensitive; for example "tblNew" becomes "TBLNEW" and
        // hits the first case.
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
                String tip = ResManager.loadKDString("产品委外标准价目表", "OutSourcePriceListPlugin_0", "macc-cad-formplugin");
                // Hands the event to PriceCommon.checkType together with the cached cost type,
                // which getCacheCostType fills from the default list when the cache is still
                // empty.
                PriceCommon.checkType(getView(), evt, getCacheCostType(), tip);
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e)
    {
        // Prefers the cost type looked up for the bill being opened and falls back to the list's
        // cached one when that lookup returns an empty string or null.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = this.getCacheCostType();
        }

        e.getParameter().setCustomParam("CostType", costTypeId);
        // Bills whose cost type is not simulated are opened in VIEW status; the cost type always
        // travels to the bill form as custom parameter "CostType".
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the filter panel is left as configured, and the cache is not seeded here.
        if (listShowParameter.isLookUp()) {
            return;
        }

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first common filter column whose field starts with "costtype." is rebuilt;
            // the break after the block stops the loop whether or not items were found.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Old items are cleared first, so when no cost type items come back the column stays
            // empty and the cache is left untouched.
            listcomitem.clear();
            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes != null && costTypes.isEmpty() == false) {
                commonFilterColumn.setComboItems(costTypes);
                // The first item becomes the mandatory default, and its value seeds the cache so
                // later events use the cost type the filter shows.
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setDefaultValue(item.getValue());
                commonFilterColumn.setMustInput(true);
                this.getPageCache().put("CostType", item.getValue());
            }
            break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);

        String field = e.getFieldName();
        // Both the id and the name form of the cost type field get the same F7 restriction; the
        // base data control filter is added only when one is returned.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // "customfilter" wins; "schemefilter" is read only when "customfilter" is absent, so a
        // present but empty custom filter ends the method without checking the scheme.
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = (List) filterValues.get("customfilter");
            customfilter = customfilter == null ? (List) filterValues.get("schemefilter") : customfilter;
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }

            // Each filter map holds parallel lists keyed "FieldName", "Value" and "Id", tied by
            // index j; every cost type match overwrites the cache, so the last one wins.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = (Map) customfilter.get(i);
                List<Object> listFieldName = (List) map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("costtype.id")) {
                        List<Object> listValue = (List) map.get("Value");
                        // The value at the same index is cast straight to String, so this branch
                        // expects the id filter value as text.
                        this.getPageCache().put("CostType", (String) listValue.get(j));
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        List<Object> ids = (List) map.get("Id");
                        // For the name field the id list is read from "Id", or from "id" when that
                        // key is missing; only its first element is cached.
                        ids = ids == null ? (List) map.get("id") : ids;
                        if (!CadEmptyUtils.isEmpty(ids)) {
                            this.getPageCache().put("CostType", ids.get(0).toString());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // For app "aca" the list shows only cost types whose type is "1".
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }

        List<QFilter> filters = e.getQFilters();
        // filters is the event's own list, so whatever PriceHelper.filterExpDate does to it
        // applies to this query; rows then sort by bill number, cost type name, element number and
        // subelement number.
        PriceHelper.filterExpDate(filters);
        e.setOrderBy("billno asc,costtype.name asc,entryentity.extelement.number asc,entryentity.extsubelement.number asc");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The business control column is filled after binding because its text is worked out per
        // displayed row.
        this.setBusinessCtrl();

        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // App "aca" hides the quick update button, so showQuickUpdateApply is reachable only
            // from other apps.
            this.getView().setVisible(false, new String[] {"quickupdate"});
        }

        // Uses the cached cost type read straight from the cache, without the default fallback of
        // getCacheCostType.
        PriceHelper.updateDate((BillList)this.getControl("billlistap"), this.getPageCache().get("CostType"), "cad_outsourceprice");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are matched by their toString value; four identifying columns are fixed for
        // horizontal scrolling and four detail columns are hidden.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
            case "costtype.name":
                column.setFixed(true);
                break;
            case "billno":
                column.setFixed(true);
                break;
            case "material.number":
                column.setFixed(true);
                break;
            case "material.name":
                column.setFixed(true);
                break;
            case "businessctrl":
            case "matversion.name":
            case "auxpty":
            case "remark":
                column.setVisible(0);
                break;
            }
        }
        // The cost type comes straight from the cache, so it is null when nothing has been cached
        // before the columns are built.
        PriceHelper.hideDate(this.getPageCache().get("CostType"), args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype":
                // Users without the permission item on "cad_outsourceprice" are turned away
                // silently, with no message.
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_outsourceprice", "47156aff000000ac")) {
                    return;
                }

                BillList billList = (BillList) this.getControl("billlistap");
                // Passes the current selection, which may be empty, to the sync cost type view.
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_outsourceprice", rows);
                break;
            case "autoprice":
                this.doAutoPrice();
                break;
            case "quickupdate":
                // Last case, so no break is needed.
                this.showQuickUpdateApply();
        }

    }

    /**
     * Reads the cached cost type; on a miss it caches a non-empty default, so later calls skip the
     * lookup and return the same id.
     */
    private String getCacheCostType() {
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = this.getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                this.getPageCache().put("CostType", id);
            }
        }

        return id;
    }

    private String getDefualtSelectCostType() {
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        // App "aca" takes mode cost types, other apps take general cost types; the first id is
        // returned as a string, or null when the array is null or empty.
        DynamicObject[] costTypes = isAca?ElementRelationHelper.getModeCostTypes():ElementRelationHelper.getCostTypes();
        return costTypes != null && costTypes.length >= 1?String.valueOf(costTypes[0].getLong("id")):null;
    }

    /**
     * Writes the outsource text into the "businessctrl" cell of each row on the current page whose
     * id is in the map; other rows keep their cell value.
     */
    private void setBusinessCtrl() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        Map<Object, String> busCtrl = this.getBusinessCtrl(rows);
        // A null map means the page has no rows; an empty map simply sets nothing.
        if (busCtrl == null) {
            return;
        }

        int i = 0;

        // i advances for every row, skipped ones included, so it stays equal to the row's position
        // in the list.
        for (ListSelectedRow row : rows) {
            String id = row.getPrimaryKeyValue().toString();
            if (StringUtils.isNotEmpty(id) && busCtrl.containsKey(id)) {
                billList.setCellFieldValue("businessctrl", i, busCtrl.get(id));
            }

            ++i;
        }
    }

    private Map<Object, String> getBusinessCtrl(ListSelectedRowCollection rows) {
        if (rows != null && rows.isEmpty() == false) {
            // Collects the primary keys of all given rows for a single "in" query instead of one
            // query per row.
            List<Object> ids = new ArrayList();

            for (ListSelectedRow row : rows) {
                ids.add(row.getPrimaryKeyValue());
            }

            QFilter filter = new QFilter("id", "in", ids);
            // The alias enableoutsource exposes the material's flag under a flat name for
            // getBoolean below.
            DynamicObjectCollection outSourcePrice = QueryServiceHelper.query("cad_outsourceprice", "id,material.enableoutsource enableoutsource", new QFilter[] {filter});
            Map<Object, String> map = new HashMap();
            String val = ResManager.loadKDString("可委外", "OutSourcePriceListPlugin_1", "macc-cad-formplugin");

            for (DynamicObject source : outSourcePrice) {
                if (source != null && source.getBoolean("enableoutsource")) {
                    // Keys are id strings to match row.getPrimaryKeyValue().toString() in
                    // setBusinessCtrl; for example id 1001 is stored as "1001".
                    map.put(source.getString("id"), val);
                }
            }

            return map;
        } else {
            return null;
        }
    }

    private void doAutoPrice() {
        String costtypeId = this.getPageCache().get("CostType");
        // Does nothing when no cost type is cached.
        if (costtypeId != null) {
            long costType = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(Long.valueOf(costType), "type");
            // A cost type whose type is "0" is refused with a tip, and the service is not called.
            if ("0".equals(object.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。", "OutSourcePriceListPlugin_2", "macc-cad-formplugin"));
                return;
            }

            List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
            // An empty account list is passed; the service arguments are positional: entity, orgs,
            // accounts, user id, cost type.
            List<Long> accountList = new ArrayList(5);
            Map<String,Object> result = (Map) DispatchServiceHelper.invokeBizService("macc", "cad", "AutoPricingService", "execute", new Object[]{"cad_outsourceprice", orgList, accountList,RequestContext.get().getCurrUserId(), costType});
            // The result map must carry a Boolean "status"; on failure "errMsg" is formatted into
            // the tip.
            boolean status = (boolean)(result.get("status"));
            if (!status) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("自动取价过程发生异常，请联系开发人员。%s", "OutSourcePriceListPlugin_6", "macc-cad-formplugin"), result.get("errMsg")));
            } else {
                // The list is refreshed before the message; a missing "count" is read as 0, and
                // for example a count of 3 is placed into the success text.
                this.getView().invokeOperation("refresh", OperateOption.create());
                int count = result.get("count") == null ? 0 : (int)(result.get("count"));
                if (count == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("没有符合条件的数据。", "OutSourcePriceListPlugin_4", "macc-cad-formplugin"));
                } else {
                    String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。", "OutSourcePriceListPlugin_5", "macc-cad-formplugin"), count);
                    this.getView().showSuccessNotification(tips);
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate":
                // PriceHelper.checkOperation gates both operations; when it returns false the
                // method leaves and no dialog opens.
                boolean operation = PriceHelper.checkOperation(e, this.getView(), "cad_outsourceprice", this.getPageCache().get("CostType"), operateKey);
                if (!operation) {
                    return;
                }

                FormShowParameter parameter = new FormShowParameter();
                // The operation key selects both the form and the close callback id, so
                // closedCallBack refreshes after either dialog closes.
                parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> map = new HashMap();
                map.put("costtype", this.getPageCache().get("CostType"));
                map.put("entityNum", "cad_outsourceprice");
                // The dialog receives the cached cost type, the entity number and the selected ids
                // from the event.
                map.put("ids", PriceHelper.getSelectIds(e));
                parameter.setCustomParams(map);
                parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                this.getView().showForm(parameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "updateStandCostBack":
            case "updateEffDateBack":
                // The list is refreshed after either dialog closes, whatever way it was closed.
                this.getView().invokeOperation("refresh");
        }

    }

    private void showQuickUpdateApply() {
        String costtypeId = this.getPageCache().get("CostType");
        // Does nothing when no cost type is cached; otherwise the cached id is parsed directly.
        if (costtypeId == null) {
            return;
        }
        DynamicObject costType = CostTypeHelper.getCostType(Long.valueOf(Long.parseLong(costtypeId)), "type");
        // Type "0" cost types are refused with a tip, and no selection is checked.
        if ("0".equals(costType.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。", "OutSourcePriceListPlugin_7", "macc-cad-formplugin"));
        } else {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // With nothing selected the method returns without a message.
            if (rows.isEmpty()) {
                return;
            }

            List<Long> ids = new ArrayList(10);

            for (ListSelectedRow row : rows) {
                // Primary keys are cast to Long, so the list's keys must be Long values.
                ids.add((Long) row.getPrimaryKeyValue());
            }

            // Only selected rows in bill status "C" come back, and the result is compared with the
            // distinct selected ids; for example 3 selected with 2 in status "C" gives 2 versus 3
            // and the tip.
            QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids), new QFilter("billstatus", "=", "C")};
            Set<Long> newIds = new HashSet(ids);
            DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_outsourceprice", "costtype,material,tracknumber", filters);
            if (purPrices.size() != newIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("快速更新失败，存在未审核的产品委外标准价目表。", "OutSourcePriceListPlugin_8", "macc-cad-formplugin"));
                return;
            }

            // Refuses the update when any key group carries more than one price rule.
            String matInfo = this.getMulPriceRule(ids);
            if (!CadEmptyUtils.isEmpty(matInfo)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败。%s，指定了多种取价规则，请重选。", "OutSourcePriceListPlugin_9", "macc-cad-formplugin"), matInfo));
                return;
            }

            // Refuses the update when two selected rows share the same keycol value.
            String mulMatKcInfo = this.getMulMatKcInfo(ids);
            if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败。%s，存在相同维度组合[物料+辅助属性+配置号+跟踪号]，请重选。", "OutSourcePriceListPlugin_10", "macc-cad-formplugin"), mulMatKcInfo));
                return;
            }

            // Background parameter "isAttTargetCostType" defaults to "0"; when it is "1", rows
            // with tracknumber above 0 are split into a second tab.
            String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
            if ("1".equals(isAttTargetCostType)) {
                QFilter idFilter = new QFilter("id", "in", ids);
                QFilter trcakFilter = new QFilter("tracknumber", ">", 0L);
                DynamicObjectCollection purPriceObjs = QueryServiceHelper.query("cad_outsourceprice", "id", new QFilter[] {idFilter, trcakFilter});
                List<Long> trackPriceIds = DynamicObjectHelper.getIdList(purPriceObjs, "id");
                // removeAll changes ids in place; for example ids [1,2,3] with 2 tracked gives tab
                // one [1,3] and tab two [2], and both tabs open even when one list is empty.
                ids.removeAll(trackPriceIds);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cad_quickapplyupdate");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The cost type passed to the form is taken from the first queried row.
                formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
                formShowParameter.setCustomParam("sourcePage", "outSource");
                formShowParameter.setCustomParam("ids", ids);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(formShowParameter);
                formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cad_quickapplyupdate");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
                formShowParameter.setCustomParam("sourcePage", "outSource");
                formShowParameter.setCustomParam("ids", trackPriceIds);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(formShowParameter);
            } else {
                // Without the split, one new tab receives every selected id.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cad_quickapplyupdate");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
                formShowParameter.setCustomParam("sourcePage", "outSource");
                formShowParameter.setCustomParam("ids", ids);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * Groups rows by keycolid and returns "number/name" of the first row that brings a second
     * distinct price rule into its group, or null when none does. For example rules 10, 10, 11
     * under one keycolid return the third row's material. Groups of one row are skipped, and
     * HashMap order decides which conflicting group is reported.
     */
    private String getMulPriceRule(List<Long> ids) {
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        DynamicObjectCollection outSources = QueryServiceHelper.query("cad_outsourceprice", "keycolid,material.number materialnumber,material.name materialname,pricerule", filters);
        if (outSources.isEmpty()) {
            return null;
        } else {
            Map<Long, List<DynamicObject>> groups = new HashMap(outSources.size());

            for (DynamicObject outSource : outSources) {
                groups.computeIfAbsent(outSource.getLong("keycolid"), (p) -> {
                    return new ArrayList();
                }).add(outSource);
            }

            for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
                if (!CadEmptyUtils.isEmpty(group.getValue()) && group.getValue().size() >= 2) {
                    Set<Long> ruleIds = new HashSet(group.getValue().size());

                    for (DynamicObject value : group.getValue()) {
                        ruleIds.add(value.getLong("pricerule"));
                        if (ruleIds.size() > 1) {
                            return value.getString("materialnumber") + "/" + value.getString("materialname");
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns null when the query finds no rows, an empty string when no keycol repeats, and
     * otherwise the repeated materials as "number/name" joined by "、". A material number that
     * already occurs anywhere in the message text is not added again, so a keycol seen three times
     * is listed once.
     */
    private String getMulMatKcInfo(List<Long> ids) {
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_outsourceprice", "keycol,material.number materialnumber,material.name materialname,pricerule", filters);
        if (purPrices.isEmpty()) {
            return null;
        } else {
            Set<String> existKeycols = new HashSet(10);
            String msg = "";

            // collect materials whose keycol occurs more than once
            for (DynamicObject purPrice : purPrices) {
                String keycol = purPrice.getString("keycol");
                if (!existKeycols.add(keycol)) {
                    if (!msg.contains(purPrice.getString("materialnumber"))) {
                        if (CadEmptyUtils.isEmpty(msg)) {
                            msg = purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
                        } else {
                            msg = msg + "、" + purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
                        }
                    }
                }
            }

            return msg;
        }
    }

}
