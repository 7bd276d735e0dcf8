/*
 * Drives the settle item edit page. A new item takes the current app id as its appnum. The
 * calcparam button opens the modal parameter page named by the item's parampage field, passing the
 * current default parameter and item number. A non-empty string returned on close replaces
 * defaultparam_tag.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description:配置结算项编辑页面
 *
 */
public class SettleItemEditPlugin extends AbstractFormPlugin {
    private static final String DEFAULT_PARAM = "defaultparam";
    private static final String CALCPARAM = "calcparam";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = getView().getFormShowParameter().getAppId();
        getModel().setValue("appnum", appId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CALCPARAM);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if (CALCPARAM.equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            // String.valueOf turns a missing parampage into the text "null" rather than passing a
            // null form id.
            showParameter.setFormId(String.valueOf(getModel().getValue("parampage")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put(DEFAULT_PARAM, getModel().getValue("defaultparam_tag"));
            showParameter.getCustomParams().put("settleitemnumber", getModel().getValue("number"));
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CALCPARAM.equals(closedCallBackEvent.getActionId())) {
            String defaultparam = (String) closedCallBackEvent.getReturnData();
            // An empty or null return leaves the stored default parameter unchanged.
            if (!CadEmptyUtils.isEmpty(defaultparam)) {
                getModel().setValue("defaultparam_tag", defaultparam);
            }
        }
    }


}
