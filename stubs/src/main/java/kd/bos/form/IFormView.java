/* Stand-in of the ERP platform that loads these plug-ins: the view a form plug-in works on. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares the view calls a plug-in makes: reaching the model, cache, parent and controls, showing
 * messages, confirms and forms, running operations, and setting visibility and enablement.
 */
public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int delay);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> btnNameMaps);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Locks or opens the fields on one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void hideLoading();

    void close();
}
