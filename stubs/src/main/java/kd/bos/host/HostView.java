/* Stand-in of the ERP platform that loads these plug-ins: the view of one open page; it keeps what the plug-in shows, opens and sets, for the runner to print. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;

public class HostView implements IListView {
    private final FormShowParameter showParameter;
    private final HostModel model;
    private final HostPageCache pageCache;
    private IFormView parentView;
    final Map<String, Control> controls = new LinkedHashMap<>();
    /** Messages, confirms, opened forms, invoked operations and the like, in order. */
    public final List<String> shown = new ArrayList<>();
    public final List<FormShowParameter> formsShown = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public Object returnedData;
    public boolean closed;

    public HostView(FormShowParameter showParameter, HostModel model) {
        this.showParameter = showParameter;
        this.model = model;
        this.pageCache = new HostPageCache(showParameter.getPageId());
    }

    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IListModel getListModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            addControl(key, new Control());
        }
        return (T) controls.get(key);
    }

    @Override
    public void showMessage(String msg) {
        shown.add("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        shown.add("message: " + msg + " / " + detail);
    }

    @Override
    public void showTipNotification(String msg) {
        shown.add("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int delay) {
        // The delay is ignored, whereas the platform keeps the tip on screen for that time.
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        shown.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        shown.add("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // Only records the prompt; the plug-in's confirm callback is never called here, whereas
        // the platform calls it once the user answers.
        shown.add("confirm " + listener.getCallBackId() + ": " + msg);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        formsShown.add(parameter);
        shown.add("form: " + parameter);
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs the operation as the platform does: the plug-in hears beforeDoOperation and, unless it cancels, afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        shown.add("operation: " + operateKey);
        // Of all operations only refresh touches data here, by copying the stored row's values
        // over the page's; the platform's operation services, such as validation and saving, do
        // not run.
        DynamicObject stored = "refresh".equals(operateKey) ? EntityStore.find(getEntityId(), model.getDataEntity().getPkValue()) : null;
        if (stored != null) {
            model.getDataEntity().values().putAll(EntityStore.copy(stored).values());
        }
        AbstractFormPlugin plugin = model.plugin;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey, option));
        plugin.beforeDoOperation(before);
        if (!before.isCancel()) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(before.getSource(), operateKey, new OperationResult()));
        }
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps) {
        // The detail text and custom button names are dropped, unlike the platform, which shows
        // them in the dialog.
        showConfirm(msg, options, type, listener);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /**
     * Empty here, so nothing is pushed to the client; the platform sends the model's current
     * values to the page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void close() {
        closed = true;
    }
}
