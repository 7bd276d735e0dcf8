/* Stand-in of the ERP platform that loads these plug-ins: the list filter panel being set up, with its common columns. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        event = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public static class FilterContainerInitEvent {
        private final List<FilterColumn> commonFilterColumns;

        FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
            this.commonFilterColumns = commonFilterColumns;
        }

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }
}
