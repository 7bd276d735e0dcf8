/* Stand-in of the ERP platform that loads these plug-ins: the outcome of an operation. */
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
