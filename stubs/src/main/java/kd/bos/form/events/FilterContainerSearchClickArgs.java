/* Stand-in of the ERP platform that loads these plug-ins: the list filter panel's search click; filterValues maps a source ("customfilter", "schemefilter")
 * to its filters, each with the lists "FieldName" and "Value". */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues) {
        searchClickEvent = new SearchClickEvent(filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public static class SearchClickEvent {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
