/* Stand-in of the ERP platform that loads these plug-ins: one operation link in an operation column cell. */
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private final String operationKey;
    private LocaleString operationName;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return operationKey + (operationName == null ? "" : "(" + operationName + ")");
    }
}
