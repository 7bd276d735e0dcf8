/* Stand-in of the ERP platform that loads these plug-ins: a lookup about to open on a field, with the list it shows. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final String fieldName;
    private final int row;
    private final ListShowParameter formShowParameter = new ListShowParameter();

    public BeforeF7SelectEvent(Object source, String fieldName, int row) {
        super(source);
        this.fieldName = fieldName;
        this.row = row;
    }

    public PropertyChangedArgs.Property getProperty() {
        return new PropertyChangedArgs.Property(fieldName);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
