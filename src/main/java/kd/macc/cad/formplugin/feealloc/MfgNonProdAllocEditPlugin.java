/*
 * Drives a single non-production allocation bill in its edit form. It guards unconfirm against
 * downstream allocation bills and runs allocation either on demand or automatically when data is
 * bound. Unconfirm works in two passes: beforeDoOperation cancels the first attempt and asks for
 * confirmation, then confirmCallBack re-invokes the operation with a marker option that lets the
 * second pass through. Allocation calls MfgFeeNonProdAllocService directly for the current bill
 * id, shows the result through MfgAllocBaseListPlugin.viewAllocResult, and then refreshes the
 * form. The page cache remembers which bill id has already been auto-allocated.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

public class MfgNonProdAllocEditPlugin extends MfgAllocBaseEditPlugin {

    /**
     * Operation invoked after confirm, unconfirm and allocation so the form reloads the bill's new
     * status.
     */
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key holding, as a string, the id of the last bill that afterBindData
     * auto-allocated.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";
    /**
     * Serves as the confirm callback id and also as the option variable that marks the second,
     * already confirmed unconfirm pass.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";// 确认提示回复

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()){
            case "op_unconfirm": {
                MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
                // The param carries this bill's org, cost account and period, which scope every
                // downstream lookup below.
                MfgFeeAllocImportParam importDto = getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // Checks run in a fixed order and the first hit cancels with its own tip: a
                // confirmed downstream auxiliary production bill, then basic production, then
                // cost-center bill.
                if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败。下游辅助生产分配单已经确认，不允许反确认。", "MfgNonProdAllocEditPlugin_0", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (service.isBillHasData(importDto,"cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败。下游基本生产分配单已经确认，不允许反确认。", "MfgNonProdAllocEditPlugin_1", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (service.isBillHasData(importDto,"cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    getView().showTipNotification(ResManager.loadKDString("反确认失败。下游成本中心内分配单已经确认，不允许反确认。", "MfgNonProdAllocEditPlugin_2", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                } else if (service.isBillHasData(importDto, "cad_auxprodalloc")||service.isBillHasData(importDto,"cad_basicalloc")) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // tryGetVariableValue only tests whether the marker is present, not its value.
                    // On the first pass it is absent, so the prompt is shown and the operation
                    // cancelled, while the pass re-invoked from confirmCallBack carries the marker
                    // and proceeds. With no auxiliary or basic bill at all, unconfirm runs without
                    // a prompt.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgNonProdAllocEditPlugin_3", "macc-cad-formplugin");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            }
        }
    }

    @Override
    public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param=new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        // A manuorg id of 0 means the bill has no manufacturing factory, so factory mode is off
        // and no cost centers are looked up; any non-zero id turns it on.
        if (manuorg==0l) {
            param.setEnableFactory(false);
        }else {
            param.setEnableFactory(true);
            param.setManuorg(Collections.singletonList(manuorg));
        }
        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(),param.getManuorg(),"sca"));//只有工厂内才查询成本中心
        }
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":{
                // Confirm and unconfirm change the allocation status, so the bill is reloaded to
                // show it.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            }
            case "allocation":{
                // Allocation here always targets only this bill, wrapped in a one-element list
                // because the service takes a batch of ids.
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // A new bill has nothing bound yet, so the base handler, the factory field visibility and
        // the auto allocation are all skipped.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            // 新增不处理
            return;
        }
        super.afterBindData(e);
        setManuOrg();
        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        /**---未分配的单据只自动执行一次分配---*/
        String cacheId = getPageCache().get(KEY_IS_AUTOALLOC);
        // Auto allocation fires only for an unallocated bill whose id differs from the cached one.
        // For example, with "1001" cached, binding bill 1001 while it is still unallocated does
        // nothing, while binding bill 1002 allocates it and caches "1002". The id is cached before
        // allocating, so a failed allocation is not retried on the next bind of that bill.
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the unconfirm prompt counts. The value "true" is not read back; its
        // presence alone lets beforeDoOperation skip the prompt.
        if (e.getResult()== MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
            this.getView().invokeOperation("op_unconfirm",operationOption);
        }
    }

    /**
     * 设置制造工厂字段是否显示
     */
    private void setManuOrg() {
        // The manuorg field is shown only when the bill's cost account enables multiple factories;
        // without a cost account it stays hidden.
        String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
        boolean enableMulFactory = costAccount == null?false:CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
            // The call is synchronous and gets no progress id. Any exception is reduced to its
            // message in an error notification, and the callers still refresh afterwards.
            MfgAllocResult allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(),null);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

}
