/*
 * Base of the list plug-ins filtered by accounting org and cost account. A search on the filter
 * panel keeps the chosen values in the page cache for the plug-ins to read: "org" as a JSON list
 * of id strings, "costaccount" and "period" as the first id chosen. The org filter offers the
 * orgs getORGComboItemList gives, which subclasses narrow to their own bill.
 */
package kd.macc.cad.formplugin.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

public class BaseOrgAndCostAccountListPlugin extends AbstractListPlugin {
    public static final String ORG_FIELD = "org";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if (column instanceof CommonFilterColumn && "org.id".equals(column.getFieldName())) {
                ((CommonFilterColumn) column).setComboItems(getORGComboItemList());
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<Map<String, List<Object>>> customfilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customfilter == null) {
            return;
        }
        for (Map<String, List<Object>> filter : customfilter) {
            List<Object> fieldNames = filter.get("FieldName");
            List<Object> values = filter.get("Value");
            if (fieldNames == null || fieldNames.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            switch (String.valueOf(fieldNames.get(0))) {
                case "org.id":
                    getPageCache().put("org", JSON.toJSONString(values.stream().map(String::valueOf).toList()));
                    break;
                case "costaccount.id":
                    getPageCache().put("costaccount", String.valueOf(values.get(0)));
                    break;
                case "period.id":
                    getPageCache().put("period", String.valueOf(values.get(0)));
                    break;
                default:
                    break;
            }
        }
    }

    /** The accounting orgs of the last search, or null before one. */
    protected List<Object> getOrgCache() {
        String orgs = getPageCache().get(ORG_FIELD);
        return orgs == null ? null : JSON.parseArray(orgs);
    }

    /** The cost accounts of the orgs, id as value and name as caption. */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> ids = orgIds.stream().map(id -> Long.valueOf(id.toString())).toList();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter("calcorg", "in", ids).toArray(), "id")) {
            items.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("id")));
        }
        return items;
    }

    /** The manufacturing orgs the list is narrowed to; null leaves it whole. */
    protected QFilter getManuOrgQFilter() {
        return null;
    }

    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
    }
}
