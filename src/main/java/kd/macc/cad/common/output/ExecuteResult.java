/*
 * What an import run hands back to the page: whether it went through, how many bills it made, its
 * success texts by key and its error messages. A result nobody filled in counts as failed.
 */
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class ExecuteResult {
    private boolean success;
    private int successQty;
    private Map<String, Object> successInfo = new HashMap<>();
    private List<String> errorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Map<String, Object> getSuccessInfo() {
        return successInfo;
    }

    public void setSuccessInfo(Map<String, Object> successInfo) {
        this.successInfo = successInfo;
    }

    public List<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(List<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    /** Shows the run's error messages in one notification. */
    public void showNotificationSample(IFormView view) {
        view.showErrorNotification(String.join("\r\n", errorInfo));
    }
}
