/*
 * Drives a list whose cost-type filter is limited to the cost types returned for the current app,
 * and tracks the chosen cost type id in the page cache under "costtype". On filter init the first
 * cost-type column gets these items and its first entry is both the default and the cached value.
 * Searches then overwrite that cache entry, first from the scheme filter and then from the custom
 * filter. F7 lookups on cost-type fields are narrowed, and rows are ordered by cost type number
 * and then by number.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RouteRuleSettingList extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for item clicks on the new, delete, disable and enable toolbar
        // buttons.
        this.addItemClickListeners("tblnew", "tbldel", "tbldisable", "tblenable");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // In lookup mode the cost-type column keeps its own items and nothing is cached.
        if (!listShowParameter.isLookUp()) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // Only the first column whose field starts with "costtype." is rebuilt, because
                // the loop breaks after handling it.
                if (fieldName.startsWith("costtype.")) {
                    List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                    // The old items are cleared even when no cost types come back, which leaves
                    // the column with no options; the user only gets a tip in that case.
                    listcomitem.clear();
                    List<ComboItem> costTypes = this.getCostTypeComboItemList();
                    if (costTypes != null && !costTypes.isEmpty()) {
                        commonFilterColumn.setComboItems(costTypes);
                        // The first item is used as the default, and it is cached so the page
                        // cache matches the default filter before any search runs.
                        ComboItem item = costTypes.get(0);
                        commonFilterColumn.setDefaultValue(item.getValue());
                        this.getPageCache().put("costtype", item.getValue());
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "RouteRuleSettingList_0", "macc-cad-formplugin", new Object[0]));
                    }
                    break;
                }
            }

        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Every other F7 field keeps the filters set by the superclass.
        if (!"costtype.id".equals(field) && !"costtype.name".equals(field)) {
            return;
        }
        e.addCustomQFilter(new QFilter("type", "=", "1"));
        // The base-data control filter is added only when the helper returns one; otherwise only
        // the type filter applies.
        QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            e.getQfilters().add(baseDataFilter);
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // The scheme filter is read first, so a cost-type id found in the custom filter below
        // overwrites the value it cached.
        this.schemeSearch(filterValues);
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            for (Map<String, List<Object>> map : customfilter) {
                List<Object> names = map.get("FieldName");
                boolean isCost = false;
                for (Object name : names) {
                    if ("costtype.id".equals(String.valueOf(name))) {
                        isCost = true;
                        break;
                    }
                }
                // Only the first custom-filter entry that names costtype.id is used. An empty
                // value list returns without touching the cache and without checking any later
                // entries.
                if (isCost) {
                    List<Object> vals = map.get("Value");
                    if (vals == null || vals.isEmpty()) {
                        return;
                    }
                    this.getPageCache().put("costtype", String.valueOf(vals.get(0)));
                    return;
                }
            }
        }
    }

    protected void schemeSearch(Map<String, List<Map<String, List<Object>>>> filterValues) {
        List<Map<String, List<Object>>> filterMapList = filterValues.get("schemefilter");
        if (!CadEmptyUtils.isEmpty(filterMapList)) {
            for (Map<String, List<Object>> filterMap : filterMapList) {
                List<Object> fieldName = filterMap.get("FieldName");
                // Only the first FieldName of each entry is compared. Each match overwrites the
                // cache, so the last matching scheme entry wins.
                if (CadEmptyUtils.isEmpty(fieldName) || !"costtype.name".equals(fieldName.get(0))) {
                    continue;
                }

                // The cached value is the first Id as a string; an entry without ids leaves the
                // cache unchanged.
                List<Object> ids = filterMap.get("Id");
                if (!CadEmptyUtils.isEmpty(ids)) {
                    this.getPageCache().put("costtype", ids.get(0).toString());
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("costtype.number asc,number asc");
    }

    /**
     * Never returns null; it returns an empty list when the helper finds no cost types for the app
     * id.
     */
    protected List<ComboItem> getCostTypeComboItemList() {
        List<ComboItem> acctItems = new ArrayList<>();
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObject[] costTypes = BomRouterHelper.getAllCostTypes(appNum);
        if (costTypes != null && costTypes.length > 0) {
            List<DynamicObject> costTypeList = Arrays.asList(costTypes);
            // The list is sorted by the helper before items are built, so the first combo item,
            // which becomes the filter default, follows that sort order.
            CostTypeHelper.sortByType(costTypeList);
            for (DynamicObject costType : costTypeList) {
                // For app "sca" the cost type whose id equals CommonConstant.ACA_COST_TYPE_ID is
                // left out; every other app gets all returned cost types.
                if (!"sca".equals(appNum) || !CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(costType.getString("name")));
                    item.setValue(costType.getString("id"));
                    // Skips an item that ComboItem's equality already finds in the list.
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
        }
        return acctItems;
    }
}
