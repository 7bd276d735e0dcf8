/*
 * Drives the basic production allocation bill list: it narrows and orders the list, hides product
 * group columns for the sca app, and guards, runs and reports the list's import, allocation,
 * unconfirm and report operations. Import and allocation each start a progress task through
 * ProgressHelper. The task body serializes its result into the page cache under a fixed key, and
 * the matching close callback reads that key back, shows the outcome and refreshes the list.
 * Unconfirm runs in two passes: the first asks the user, and a Yes in confirmCallBack re-invokes
 * it with an option variable that lets the second pass through. Re-import deletes related bills
 * only after every blocking check has passed.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 基本生产分配单列表插件
 */
public class MfgBasicAllocListPlugin extends MfgAllocBaseListPlugin {
    /**
     * Callback id of the re-import confirmation; on Yes, confirmCallBack reads the import
     * parameters from the page cache, deletes related bills and imports.
     */
    private static final String CONFIRM_BACK   = "doImport";// 确定回调参数
    private static final String KEY_REFRESH = "refresh";
    /**
     * Callback id of the unconfirm prompt, and also the name of the option variable set on the
     * repeated op_unconfirm call; beforeDoOperation checks the same literal, so the two must stay
     * equal.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest period first, then bill number ascending within a period.
        e.setOrderBy("period desc,billno asc");
        // Only in the macc app is the list limited to bills whose appnum equals the current app
        // id.
        if (AppIdHelper.isMacc(getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("productgroup.number", "productgroup.name"));
        }
    }

    /**
     * Only op_unconfirm is checked here; cancelling args stops the operation before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()){
            case "op_unconfirm":
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                // Without page import parameters there is nothing to check against, so unconfirm
                // is cancelled.
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // Confirmed downstream cost center allocation bills block unconfirm outright,
                // before any prompt is shown.
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败。下游成本中心内分配单已经确认，不允许反确认。", "MfgBasicAllocListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Downstream bills exist but none is confirmed: unconfirm would delete them, so
                // the user must agree first.
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco")){
                    RefObject<String> afterConfirm = new RefObject();
                    // First pass: the variable is absent, so a Yes/No prompt is shown and this run
                    // is cancelled. The Yes handler re-invokes op_unconfirm with the variable set,
                    // and that second pass returns here without cancelling.
                    if (!operate.getOption().tryGetVariableValue("do_unconfirm", afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("do_unconfirm", this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgBasicAllocListPlugin_1", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                        return;
                    }
                    return;
                }
                break;
                default:
                    break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            // Import runs only when page import parameters exist; importCheck then decides whether
            // it goes ahead.
            case "importcollc":
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                if (importDto != null) {
                    this.importCheck(importDto);
                }
                return;
            case "op_confirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "op_unconfirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "allocation":
                // Allocation runs only after the framework operation succeeded and at least one
                // row is selected.
                if (e.getOperationResult().isSuccess()) {
                    List<Long> ids = getSelectIds();
                    if (ids.size() > 0) {
                        doAlloc(ids, this.getView().getFormShowParameter().getAppId());
                    }
                }
                return;
            case "allocreport":
                // The org is cached as a JSON list of ids; the report uses its first entry
                // together with the cached cost account.
                String org = this.getPageCache().get(MfgAllocBaseListPlugin.ORG_FIELD);
                if(org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgBasicAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                List<String> list = SerializationUtils.fromJsonString(org, List.class);
                String OrgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                this.openAllocReportPage("3", OrgId, accountId);
                break;
        }
    }

    /**
     * Starts allocation of the given bill ids as a progress task. The task stores the serialized
     * MfgAllocResult under responseInfo; if service.doAlloc throws, the message goes to the
     * progress display and an empty result is stored instead. Closing the task fires
     * closedCallBack with action id allocResult.
     */
    private void doAlloc(List<Long> ids, String appId) {
        try {
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("基本生产分配", "MfgBasicAllocListPlugin_9", "macc-cad-formplugin", new Object[0]), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    allocResult = service.doAlloc(ids, appId, progressId);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        } catch (Exception ex) {
            // An error while starting the task is shown as a notification, and the list is
            // refreshed either way.
            this.getView().showErrorNotification(ex.getMessage());
        }
        this.getView().invokeOperation(KEY_REFRESH,OperateOption.create());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                // Reads the result the allocation task left in the page cache; nothing is shown
                // when the entry is empty.
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }

                MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult, this.getView());
                this.getView().invokeOperation("refresh");
                break;
            case "importResult":
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }

                ExecuteResult result = SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                // A non-empty Success entry is shown as is. Otherwise the message depends on the
                // generated bill count: 3 yields the formatted success text with 3, and 0 yields
                // the no-data tip.
                if (result.isSuccess()) {
                    String successTip = (String)result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgBasicAllocListPlugin_7", "macc-cad-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据", "MfgBasicAllocListPlugin_8", "macc-cad-formplugin", new Object[0]));
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    // A failed import shows the result's own notification and does not refresh the
                    // list.
                    result.showNotificationSample(this.getView());
                }
        }
    }

    /**
     * Validates in order and stops at the first failure with a message: auxiliary production
     * allocation bills, then allocation standards. Only if basic allocation bills already exist
     * does it go on to check vouchers on them or on downstream bills, and then any confirmed basic
     * bill. Related bills are deleted only once all these checks pass, so a blocked import leaves
     * existing data untouched.
     */
    private void importCheck(MfgFeeAllocImportParam importParam) {
        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
        // A true result stops the import with the tip that the auxiliary production allocation
        // bills are not all confirmed.
        if (allocService.getAuxProdBillIsAllConfirm(importParam)) {
            this.getView().showTipNotification(ResManager.loadKDString("对应的辅助生产分配单未全部确认，请进行处理", "MfgBasicAllocListPlugin_3", "macc-cad-formplugin", new Object[0]));
            return;
        }
        Set<String> errorInfo =  new HashSet<>(16);
        // validateAllocStand reports problems two ways: entries added to errorInfo are shown
        // first, as a detail table with one row per message, and the returned string is shown only
        // when that set is empty.
        String error = allocService.validateAllocStand(importParam, errorInfo);
        if(!CadEmptyUtils.isEmpty(errorInfo)){
            List<String[]> errorList = Lists.newArrayList();
            String operateName = ResManager.loadKDString("引入", "MfgBasicAllocListPlugin_10", "macc-cad-formplugin", new Object[0]);
            errorInfo.forEach(s -> errorList.add(new String[]{operateName, "Error", s}));
            MessgeBoxUtils.showDetailsMessageBox(this.getView(), operateName, ResManager.loadKDString("引入失败", "MfgBasicAllocListPlugin_11", "macc-cad-formplugin", new Object[0]), errorList);
            return;
        }
        if (StringUtils.isNotBlank(error)){
            this.getView().showMessage(error);
            return;
        }
        if (allocService.isBillHasData(importParam, "cad_basicalloc")) {
            if (allocService.isBillGenVounums(importParam, "cad_basicalloc")) {
                this.getView().showTipNotification(ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgBasicAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                return;
            }

            if (allocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                this.getView().showTipNotification(ResManager.loadKDString("下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgBasicAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return;
            }

            if (allocService.isBillHasData(importParam, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "MfgBasicAllocListPlugin_6", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // Clears related bills before importing again, with the same false flag the re-import
            // confirmation path passes.
            allocService.delRelateBills(importParam, false);
        }
        doImport(importParam);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals(CONFIRM_BACK, e.getCallBackId())) {
                // The import parameters are read as JSON from the page cache entry importParams.
                MfgFeeAllocImportParam importParam = JSON.parseObject(this.getPageCache().get("importParams"), MfgFeeAllocImportParam.class);
                MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
                allocService.delRelateBills(importParam, false);
                doImport(importParam);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // Sets the variable beforeDoOperation looks for, so the repeated op_unconfirm
                // passes the prompt check.
                operationOption.setVariableValue("do_unconfirm", "true");
                this.getView().invokeOperation("op_unconfirm", operationOption);
            }
        }
    }

    /**
     * Same pattern as doAlloc: the task stores the serialized ExecuteResult under
     * importresponseInfo, and an exception leaves an empty ExecuteResult there. Closing the task
     * fires closedCallBack with action id importResult.
     */
    private void doImport(MfgFeeAllocImportParam importParam) {
        String progressId = UUID.randomUUID().toString();
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "MfgBasicAllocListPlugin_12", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult result = new ExecuteResult();
            try {
                result = service.pooBillAndNonProdAndAuxImport(importParam, progressId);
            } catch (Exception e) {
                ProgressHelper.showError(progressId, e.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(result);
            getPageCache().put("importresponseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Org choices come from OrgHelper for the basic allocation bill entity, using the fixed id
        // string shown and the current app id.
        return OrgHelper.getOrgComboItems("cad_basicalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
