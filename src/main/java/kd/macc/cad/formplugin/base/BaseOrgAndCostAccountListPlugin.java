/*
 * Base of the list plug-ins filtered by accounting org and cost account. A search on the filter
 * panel keeps the chosen values in the page cache for the plug-ins to read: "org" as a JSON list
 * of id strings, "costaccount" and "period" as the first id chosen.
 */
package kd.macc.cad.formplugin.base;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class BaseOrgAndCostAccountListPlugin extends AbstractListPlugin {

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
}
