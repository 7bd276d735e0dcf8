/*
 * Drives the list page of auxiliary production allocation bills (cad_auxprodalloc): it sorts and
 * app-filters the rows, guards unconfirm and re-import against downstream basic production
 * (cad_basicalloc) and cost center (cad_mfgfeeallocco) bills, and runs import and allocation as
 * background progress tasks. Each background task serializes its result into the page cache, under
 * "responseInfo" or "importresponseInfo", and closedCallBack later reads that key by action id
 * ("allocResult" or "importResult") to show the outcome. The task must therefore write the cache
 * before its progress form closes. Unconfirm with downstream data takes two passes: a confirm
 * dialog first, then the same operation again with an option variable set.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Inherits the page import parameters, selected ids, permission check, result viewer and report
 * opener used below from the shared allocation list plugin.
 */
public class MfgAuxProdAllocListPlugin extends MfgAllocBaseListPlugin {

    /**
     * Callback id of the re-import prompt; confirmCallBack compares against the same literal
     * "do_import".
     */
    private static final String CONFIRMBACK_DOIMPORT ="do_import";
    /**
     * Callback id of the unconfirm prompt. The same text is used as the operation option variable
     * that marks the user has already agreed.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM ="do_unconfirm";
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key whose JSON confirmCallBack parses into the import parameters when the
     * do_import prompt is answered Yes.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters are applied first, so the sort order and app filter below are added on
        // top of them.
        super.setFilter(e);
        // 按期间倒序、单据编号正序排序
        e.setOrderBy("period desc,billno asc");

        // Only when opened under the macc app are rows limited to those whose appnum equals the
        // current app id.
        if (AppIdHelper.isMacc(getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation is cast to FormOperate to read both its key and its option variables.
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "op_unconfirm":
                // 同时验证下游的成本中心分配单与基本生产分配单，任何一个下游分配单有数据
                // 且已确认时，都不允许当前单据反确认，提示“反确认失败。下游xx单已经确认，不允许反确认。”
                MfgFeeAuxProdAllocService service = this.getService();
                // Without page import parameters there is nothing to check downstream bills
                // against, so the operation is cancelled without a message.
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                if(importDto==null){
                    args.setCancel(true);
                    return;
                }
                // A confirmed downstream bill blocks unconfirm outright. Basic production bills
                // are checked before cost center bills, and the first hit stops the operation.
                if (service.isBillHasData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败。下游基本生产分配单已经确认，不允许反确认。", "MfgAuxProdAllocListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败。下游成本中心内分配单已经确认，不允许反确认。", "MfgAuxProdAllocListPlugin_1", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 普通的检测到下游有数据时，弹窗提示
                if (service.isBillHasData(importDto, "cad_basicalloc")
                        || service.isBillHasData(importDto, "cad_mfgfeeallocco"))   {
                    String confirmback = CONFIRMBACK_DOUNCONFIRM;
                    RefObject<String> afterConfirm = new RefObject();
                    // On the first pass the do_unconfirm variable is absent, so the operation is
                    // cancelled and a Yes/No prompt is shown. On Yes, confirmCallBack re-invokes
                    // op_unconfirm with the variable set, this branch is skipped, and the
                    // operation proceeds.
                    if (!operate.getOption().tryGetVariableValue("do_unconfirm", afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(confirmback, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Follow-up work happens only for a present, successful operation result.
        if (e.getOperationResult()==null) return;
        if (!e.getOperationResult().isSuccess()) return;
        String appId = this.getView().getFormShowParameter().getAppId();
        switch (e.getOperateKey()) {
            case "importcollc":
                // After a successful import operation, the guarded re-import runs with the page's
                // current import parameters.
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                if (importDto != null) {
                    this.doSearchImport(importDto);
                }

                break;
            case "allocation":
                if (!e.getOperationResult().isSuccess()) {
                    return;
                }
                // Allocation also requires the alloc permission item on cad_auxprodalloc for the
                // current app; without it nothing is allocated.
                if (!this.permItemCheck("alloc", "cad_auxprodalloc", "80513208000000ac", appId)) {
                    return;
                }
                this.doAllocOperation(e);
                // This refresh runs right after the background task is started, and closedCallBack
                // refreshes again once the result is back.
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "op_confirm":
                MfgFeeAuxProdAllocService service = this.getService();
                // The service confirms the selected bills under the current app id. A null or
                // empty error list is taken as full success.
                List<String> errorMsgs = service.doSelectConfirm(this.getSelectIds(),this.getView()
                        .getFormShowParameter().getAppId());
                this.showErrorMsg(errorMsgs);
                if (errorMsgs == null || errorMsgs.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("“确认”成功。", "MfgAuxProdAllocListPlugin_3", "macc-cad-formplugin", new Object[0]));
                }

                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "op_unconfirm":
                MfgFeeAuxProdAllocService unConfirmService = this.getService();
                List<String> unConfirmErrorMsgs = unConfirmService.doSelectUnConfirm(this.getSelectIds(),this.getView()
                        .getFormShowParameter().getAppId());
                this.showErrorMsg(unConfirmErrorMsgs);
                if (unConfirmErrorMsgs == null || unConfirmErrorMsgs.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("“反确认”成功。", "MfgAuxProdAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                }

                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "allocreport":
                // The cached org value is a JSON list of ids. Only its first entry is passed to
                // the report, along with the cached cost account and the fixed argument "2".
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgAuxProdAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
                    return;
                }

                List<String> list = SerializationUtils.fromJsonString(org, List.class);
                org = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                this.openAllocReportPage("2", org, accountId);
        }

    }

    /**
     * Shows nothing for a null or empty list. A single message appears as an error notification,
     * and several are joined with CRLF into one message box; for example, two errors give
     * "a\r\nb\r\n".
     */
    private void showErrorMsg(List<String> errorMsgs) {
        if (errorMsgs != null && !errorMsgs.isEmpty()) {
            if (errorMsgs.size() == 1) {
                this.getView().showErrorNotification(errorMsgs.get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                errorMsgs.forEach((t) -> {
                    sb.append(t).append("\r\n");
                });
                this.getView().showMessage(sb.toString());
            }
        }

    }

    /**
     * Allocation needs rows loaded in the list. If, say, three rows are selected, their three ids
     * go to selected-bill allocation; with none selected, null tells doAlloc to allocate by the
     * page import parameters instead.
     */
    private void doAllocOperation(AfterDoOperationEventArgs e) {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("分配操作前，请先按条件查询出数据", "MfgAuxProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]));
        } else {
            List<Long> ids = this.getSelectIds();
            if (ids.size() > 0) {
                this.doAlloc(ids);

            } else {

                this.doAlloc(null);
            }

        }
    }

    /**
     * Each run gets a fresh UUID as its progress id, which links the progress form to the service
     * call. The task stores its serialized result under "responseInfo", and closing the progress
     * form fires closedCallBack with "allocResult".
     */
    private void doAlloc(List<Long> ids) {
        MfgFeeAuxProdAllocService service = this.getService();
        String progressId = UUID.randomUUID().toString();
        if (ids == null) {
            MfgFeeAllocImportParam importDto = this.getPageImportDto();
            // Without import parameters no progress form is opened and nothing is allocated.
            if (importDto == null) {
                return;
            }

            List<MfgFeeAllocImportParam> importDtos = new ArrayList();
            importDtos.add(importDto);
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "MfgAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();

                // If the service throws, the message goes to the progress display. The empty
                // result created above is still serialized and cached, so the close callback has a
                // value to read.
                try {
                    allocResult = service.doAlloc(importDtos, progressId);
                } catch (Exception ex) {
                    ProgressHelper.showError(progressId, ex.getMessage());
                }

                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        } else {
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "MfgAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();

                try {
                    // Selected-bill allocation passes the bill ids together with the current app
                    // id.
                    allocResult = service.doSelectAlloc(ids,this.getView().getFormShowParameter().getAppId(), progressId);
                } catch (Exception ex) {
                    ProgressHelper.showError(progressId, ex.getMessage());
                }

                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The loading mask is hidden before any callback is handled, whatever its action id.
        getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // An empty cache value means there is no allocation result to display, so the
                // handler returns without a refresh.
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
                if (result.isSuccess()) {
                    // A Success text supplied by the service takes precedence. Otherwise the count
                    // decides: 4 created bills formats the message with 4, while 0 shows the
                    // no-data tip.
                    String successTip = (String)result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgAuxProdAllocListPlugin_10", "macc-cad-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据", "MfgAuxProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }

                    this.getView().invokeOperation("refresh", OperateOption.create());
                } else {
                    // On failure, the result renders its own notification and the list is not
                    // refreshed.
                    result.showNotificationSample(this.getView());
                }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer acts; No or closing the dialog leaves the bills untouched.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals("do_import", e.getCallBackId())) {
                // Re-import deletes the existing auxiliary production bills and their related
                // bills before importing, using the JSON stored under importdtos.
                MfgFeeAllocImportParam importDto = JSON.parseObject(this.getPageCache().get("importdtos"), MfgFeeAllocImportParam.class);
                MfgFeeAuxProdAllocService service = this.getService();
                service.deleteAuxProdAndRelaBills(importDto, true);
                this.doImport(importDto);
            } else if (StringUtils.equals("do_unconfirm", e.getCallBackId())) {
                OperateOption operationOption=OperateOption.create();
                // Setting this variable makes beforeDoOperation skip the prompt on this second
                // pass.
                operationOption.setVariableValue("do_unconfirm", "true");
                this.getView().invokeOperation("op_unconfirm", operationOption);
            }
        }

    }

    /**
     * Guards apply only when current bills already exist, in this order: vouchers on current
     * bills, vouchers on downstream bills, then any confirmed current bill. Each failed check
     * stops with a tip. If all pass, the existing bills and related bills are deleted before
     * importing; with no existing bills, the import runs directly.
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeAuxProdAllocService service = this.getService();
        if (service.isBillHasData(importDto, "cad_auxprodalloc")) {
            if (service.isBillGenVounums(importDto, "cad_auxprodalloc")) {
                this.getView().showTipNotification(ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAuxProdAllocListPlugin_7", "macc-cad-formplugin", new Object[0]));
                return;
            }

            if (service.isBillGenVounums(importDto, "cad_basicalloc")||
                    service.isBillGenVounums(importDto, "cad_mfgfeeallocco")){
                this.getView().showTipNotification(ResManager.loadKDString("下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAuxProdAllocListPlugin_8", "macc-cad-formplugin", new Object[0]));
                return;
            }

            if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "MfgAuxProdAllocListPlugin_9", "macc-cad-formplugin", new Object[0]));
                return;
            }

            service.deleteAuxProdAndRelaBills(importDto, true);
        }

        this.doImport(importDto);
    }

    /**
     * A null parameter returns without starting a task. Otherwise the ExecuteResult is cached
     * under "importresponseInfo", and closing the progress form triggers closedCallBack with
     * "importResult".
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }

        MfgFeeAuxProdAllocService service = this.getService();
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "MfgAuxProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult result = new ExecuteResult();

            try {
                // On an exception the default ExecuteResult is still cached, so the close callback
                // reads that object instead of a service result.
                result = service.feeAllocAuxProdImport(importDto, progressId);
            } catch (Exception ex) {
                ProgressHelper.showError(progressId, ex.getMessage());
            }

            String responseInfoStr = SerializationUtils.toJsonString(result);
            this.getPageCache().put("importresponseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * A new service instance is created on every call.
     */
    private MfgFeeAuxProdAllocService getService() {
        return new MfgFeeAuxProdAllocService();
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // The org choices come from the org helper for cad_auxprodalloc, using the fixed item id
        // shown and the app id the page was opened with.
        return OrgHelper.getOrgComboItems("cad_auxprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
