/* Stand-in of the ERP platform that loads these plug-ins: the outcome of an operation. */
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
