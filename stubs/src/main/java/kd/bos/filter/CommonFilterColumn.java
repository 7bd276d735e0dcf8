/* Stand-in of the ERP platform that loads these plug-ins: a common filter column with its options and default. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * Gives a filter column options, a default and a must-input flag, all of which toString prints.
 */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private Object defaultValue;
    private boolean mustInput;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String toString() {
        return getFieldName() + " " + comboItems + " default " + defaultValue + (mustInput ? " must input" : "");
    }
}
