/*
 * Runs the in-process allocation standard value calculation for a list page once the "calculate"
 * operation has finished. calculateData reads the org, cost account and period from the page cache
 * and checks that none is empty and that the period is the current one. If rows already exist in
 * cad_inproallocstdval for that combination, it asks for confirmation and returns. confirmCallBack
 * then calls calculateData again with the existence check off, so the second pass goes straight to
 * the helper. On success the list is refreshed and the helper's message is shown; an exception is
 * logged and shown as an error notification.
 */
package kd.macc.cad.formplugin.costdriver;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.calc.InproAlloStdValListHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class InproAlloStdValListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(InproAlloStdValListPlugin.class);

    /**
     * Page-cache keys that calculateData reads the selected org, cost account and period from.
     */
    private static final String COSTACCOUNT = "costaccount";
    private static final String ORG = "org";
    private static final String PERIOD = "period";

    /**
     * confirmCallBack matches on the literal "callbackkey_delete", so this value must stay equal
     * to it.
     */
    private static String CALLBACKKEY_DELETE = "callbackkey_delete";

    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String key = afterDoOperationEventArgs.getOperateKey();
        // Only the "calculate" operation triggers a calculation, and it always starts with the
        // existence check enabled.
        if ("calculate".equals(key)) {
            calculateData(true);
        }
    }

    /**
     * isCheckExists is false only on the second pass, after the user has agreed to overwrite the
     * existing data.
     */
    private void calculateData(boolean isCheckExists) {
        String orgStr = getPageCache().get(ORG);
        String costaccountStr = getPageCache().get(COSTACCOUNT);
        String periodStr = getPageCache().get(PERIOD);

        if (StringUtils.isEmpty(orgStr) || StringUtils.isEmpty(costaccountStr) || StringUtils.isEmpty(periodStr)) {
            getView().showErrorNotification(ResManager.loadKDString("核算组织/成本账簿/核算期间不能为空！", "InproAlloStdValListPlugin_0", "macc-cad-formplugin"));
            return;
        }

        Long org = null;
        // The org value is a JSON list of id strings and only the first is used, so ["100","200"]
        // gives org 100; an empty list leaves org null and null is passed on.
        List<Object> orgList = SerializationUtils.fromJsonString(orgStr, List.class);
        if (orgList != null && !orgList.isEmpty()) {
            org = Long.valueOf((String) orgList.get(0));
        }

        // These are plain numeric strings; a non-numeric value throws NumberFormatException here,
        // outside the try block below.
        Long costaccount = Long.valueOf(costaccountStr);
        Long period = Long.valueOf(periodStr);

        // 期间控制
        // The period shown on the page must equal the current period that CalcRptHelper reports
        // for this org and cost account; otherwise nothing is calculated.
        Long currPeriod = CalcRptHelper.getCurrPeriod(org, costaccount);
        if (!period.equals(currPeriod)) {
            getView().showErrorNotification(ResManager.loadKDString("核算期间不为当前期间，不能计算！", "InproAlloStdValListPlugin_1", "macc-cad-formplugin"));
            return;
        }

        if (isCheckExists) {
            boolean exists = getIsHasImportData(org, costaccount, period);
            if (exists) {
                // The confirm dialog does not block, so returning here leaves the calculation to
                // confirmCallBack.
                getView().showConfirm(ResManager.loadKDString("重新计算会覆盖当前期间上次引入数据，请确定是否执行计算？", "InproAlloStdValListPlugin_2", "macc-cad-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
                return;
            }
        }

        try {
            String infoMsg = InproAlloStdValListHelper.inproCal(org, costaccount, period, "1");
            // The list is refreshed before the message appears, so the new rows are already
            // visible when the user reads it.
            getView().invokeOperation("refresh");
            getView().showMessage(infoMsg);
        } catch (Exception e) {
            logger.error("自定义在产品分配标准值计算失败", e);
            getView().showErrorNotification(ResManager.loadKDString("自定义在产品分配标准值计算失败！", "InproAlloStdValListPlugin_4", "macc-cad-formplugin", new Object[0]));
        }
    }

    /**
     * 查询在产品分配标准值数据是否存在
     */
    private boolean getIsHasImportData(Long orgId, Long costaccountId, Long periodId) {
        // Existence is tested against all three ids, so data for another period or cost account
        // does not trigger the overwrite prompt.
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("org", "=", orgId);

        return QueryServiceHelper.exists("cad_inproallocstdval", filter.toArray());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();

        switch (callBackId) {
            case "callbackkey_delete":
                // Only a Yes result recalculates; cancelling leaves the existing data untouched.
                if (MessageBoxResult.Yes.equals(result)) {
                    calculateData(false);
                }
                break;
            default:
                break;
        }
    }
}
