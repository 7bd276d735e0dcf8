/*
 * Backs the non-production allocation bill list: it filters and orders rows, imports source data
 * into bills, allocates the selected bills, guards unconfirm and opens the allocation report.
 * Import and allocation run under ProgressHelper with a fresh progress id. Each task stores its
 * serialized result in the page cache, and closedCallBack reads it back by action id
 * ("allocResult" or "importResult") to notify the user and refresh the list. Re-import first
 * checks existing bills for vouchers and confirmed status, then deletes them with their related
 * bills before importing. Unconfirm follows the same two-pass prompt as the edit form: the first
 * attempt is cancelled with a confirm box, and the operation is re-invoked with a marker option.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgNonProdAllocListPlugin extends MfgAllocBaseListPlugin {

    /**
     * Callback id of the import confirm prompt; on Yes, the pending import param is read from the
     * page cache under KEY_IMPORT_JSON.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";// 确认提示回复
    /**
     * Serves as the unconfirm prompt's callback id and also as the option variable whose presence
     * marks the confirmed second pass.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";// 确认提示回复
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key for the JSON form of a pending MfgFeeAllocImportParam, parsed back in
     * confirmCallBack.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Latest period first, then by bill number ascending within a period.
        e.setOrderBy("period desc,billno asc");
        // In the macc application, the list shows only bills whose appnum equals the current app
        // id.
        if(AppIdHelper.isMacc(getView())){
            e.getQFilters().add(new QFilter("appnum","=",getView().getFormShowParameter().getAppId()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()){
            case "op_unconfirm": {
                MfgFeeNonProdAllocService service = getService();
                MfgFeeAllocImportParam importDto = getPageImportDto();
                // If getPageImportDto yields null, unconfirm is cancelled without a message here.
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // A confirmed downstream auxiliary, basic or cost-center bill blocks unconfirm
                // with its own tip, checked in that order. Only when none is confirmed does the
                // mere existence of an auxiliary or basic bill lead to the prompt.
                if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败。下游辅助生产分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_0", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (service.isBillHasData(importDto,"cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败。下游基本生产分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_1", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (service.isBillHasData(importDto,"cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败。下游成本中心内分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_2", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (service.isBillHasData(importDto, "cad_auxprodalloc")||service.isBillHasData(importDto,"cad_basicalloc")) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // An absent marker means the first pass, so the user is prompted and the
                    // operation cancelled. confirmCallBack re-invokes with the marker, so this
                    // block is skipped on the second pass.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgNonProdAllocListPlugin_3", "macc-cad-formplugin");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "importcollc": {
                MfgFeeAllocImportParam importDto = getPageImportDto();
                // A null param means no import scope was built, and the import is skipped without
                // a message.
                if (importDto != null) {
                    doSearchImport(importDto);
                }
                break;
            }
            case "op_confirm":
            case "op_unconfirm":{
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            }
            case "allocation":{
                // Allocation runs only if the operation itself succeeded and at least one row is
                // selected. The list is refreshed here and again in closedCallBack once the result
                // is shown.
                if (e.getOperationResult().isSuccess()) {
                    List<Long> ids = getSelectIds();
                    if (ids.size() > 0) {
                        doAlloc(ids);
                        this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    }
                }
                break;
            }
            case "allocreport":
                // The org filter is cached as a JSON list of id strings, and only the first id
                // goes to the report; a missing value stops with an error instead.
                String org = getPageCache().get(ORG_FIELD);
                if (org==null) {
                    getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。","MfgNonProdAllocListPlugin_4",
                            "macc-cad-formplugin"));
                    return;
                }
                List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                String OrgId = list.get(0);
                // The cost account id is taken straight from the page cache and passed on as it
                // is.
                String accountId = getPageCache().get("costaccount");
                openAllocReportPage("1",OrgId,accountId);
                break;
            default:
                break;
        }
    }

    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeNonProdAllocService service = getService();
            // Each run gets a fresh random progress id, which is given both to the progress dialog
            // and to the service call.
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("非生产分配", "MfgNonProdAllocListPlugin_10", "macc-cad-formplugin"), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    // A failure inside the task is shown in the progress dialog. The result is
                    // still serialized and cached, as an empty MfgAllocResult when the call
                    // failed, so the cache is written on failure too.
                    allocResult = service.doAlloc(ids, getView().getFormShowParameter().getAppId(),progressId);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());// 显示错误信息
                }
                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo",responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        } catch (Exception ex) {
            // This catch only covers errors raised while starting the task; errors inside the task
            // are handled in the lambda.
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 处理执行引入前的检查和删除操作
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeNonProdAllocService service = getService();
        // Checks apply only when bills already exist for this scope; otherwise the import runs
        // directly. The order is: vouchers on these bills, then vouchers on any of the three
        // downstream bill types, then any confirmed bill. The first hit shows its tip, and nothing
        // is deleted.
        if (service.isBillHasData(importDto, "cad_nonprodalloc")) {
            if (service.isBillGenVounums(importDto,"cad_nonprodalloc")) {
                // 删除分配单时，检查生成的凭证是否已经删除，如果没有则不允许重新引入
                getView().showTipNotification(ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作","MfgNonProdAllocListPlugin_5",
                        "macc-cad-formplugin"));
                return;
            } else if (service.isBillGenVounums(importDto,"cad_auxprodalloc")
                    ||service.isBillGenVounums(importDto,"cad_basicalloc")
                    ||service.isBillGenVounums(importDto,"cad_mfgfeeallocco")) {
                // 删除下游分配单时，检查生成的凭证是否已经删除，如果没有则不允许重新引入
                getView().showTipNotification(ResManager.loadKDString("下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作","MfgNonProdAllocListPlugin_6",
                        "macc-cad-formplugin"));
                return;
            } else if (service.isBillHasData(importDto, "cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                getView().showTipNotification(ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。","MfgNonProdAllocListPlugin_7",
                        "macc-cad-formplugin"));
                return;
            }
            // Only after every check passes are the existing bills and their related bills
            // deleted; the fresh import follows.
            service.deleteNonProdAndRelaBills(importDto,true);
        }
        doImport(importDto);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // An empty or missing cached result leaves nothing to show, so neither a
                // notification nor a refresh happens.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult,this.getView());
                this.getView().invokeOperation(KEY_REFRESH);
                break;
            case "importResult": {
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                ExecuteResult result = SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                if (result.isSuccess()) {
                    // A "Success" text in the result takes priority. Otherwise the message is
                    // built from the count: for example, successQty 3 fills the %s placeholder to
                    // report three generated bills, and 0 gives the no-data tip. Both success
                    // paths refresh the list, while a failed result only shows its own
                    // notification.
                    String successTip=(String) result.getSuccessInfo().get("Success");
                    if(StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgNonProdAllocListPlugin_8",
                                    "macc-cad-formplugin");
                            getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据", "MfgNonProdAllocListPlugin_9",
                                    "macc-cad-formplugin"));
                        }
                    }else{
                        getView().showSuccessNotification(successTip);
                    }
                    getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                }else{
                    result.showNotificationSample(getView());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult()==MessageBoxResult.Yes) {
            if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
                // Yes on the import prompt restores the param from its cached JSON, deletes the
                // existing bills with their related ones, and imports.
                MfgFeeAllocImportParam importDto = JSON.parseObject(getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                MfgFeeNonProdAllocService service = getService();
                service.deleteNonProdAndRelaBills(importDto,true);
                doImport(importDto);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // The value "true" is not read back; only the variable's presence lets
                // beforeDoOperation skip the prompt on the re-invoked unconfirm.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
                this.getView().invokeOperation("op_unconfirm",operationOption);
            }
        }
    }

    /**
     * 执行引入操作
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        // Without a param, no progress dialog is opened and nothing is cached.
        if (importDto == null) {
            return;
        }
        String progressId = UUID.randomUUID().toString();
        MfgFeeNonProdAllocService service = getService();
        ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("引入数据", "MfgNonProdAllocListPlugin_11", "macc-cad-formplugin"), () -> {
            // Like doAlloc, a default ExecuteResult is cached when the import throws, and
            // closedCallBack handles it under "importResult".
            ExecuteResult result = new ExecuteResult();
            try {
                result = service.feeAllocNonProdImport(importDto, progressId);
            } catch (Exception e) {
                ProgressHelper.showError(progressId, e.getMessage());// 显示错误信息
            }
            String responseInfoStr = SerializationUtils.toJsonString(result);
            this.getPageCache().put("importresponseInfo",responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * 获取服务类
     */
    private MfgFeeNonProdAllocService getService() {
        // A new service instance is created on every call; the plugin keeps no service field.
        return new MfgFeeNonProdAllocService();
    }

    /**
     * 重写父类的方法，按非生产分配单获取组织下拉项
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Org choices are limited to those for the non-production allocation bill and the current
        // app id.
        return OrgHelper.getOrgComboItems("cad_nonprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
