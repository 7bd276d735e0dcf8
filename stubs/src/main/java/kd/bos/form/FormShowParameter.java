/* Stand-in of the ERP platform that loads these plug-ins: what a form is opened with. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds what a form opens with in plain fields, plus an insertion-ordered map of custom parameters
 * that setCustomParams merges into rather than replaces. The setting key is built from the form
 * id.
 */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private kd.bos.bill.OperationStatus status;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public String getSettingKey() {
        return formId + "-setting";
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{formId=" + formId + ", showType=" + openStyle.getShowType()
                + (status == null ? "" : ", status=" + status) + ", customParams=" + customParams + (closeCallBack == null ? "" : ", callBack=" + closeCallBack.getActionId()) + "}";
    }
}
