/* Stand-in of the ERP platform that loads these plug-ins: what a list or F7 lookup is opened with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Holds what a list or F7 lookup is opened with; the filter-panel flags and filters show up only
 * in toString here, and the F7 click flag is stored but never read.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private boolean f7ClickByFilter = true;

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    public String toString() {
        String text = super.toString();
        return text.substring(0, text.length() - 1) + ", billFormId=" + billFormId + ", filter=" + listFilterParameter
                + (showFilter ? "" : ", filter panel hidden") + (showQuickFilter ? "" : ", quick filter hidden") + "}";
    }
}
