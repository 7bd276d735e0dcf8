/*
 * Handles the "distributcal" run on a settlement scheme workbench. beforeDoOperation cancels the
 * first attempt when the scheme has unsaved edits and asks the user to confirm. A Yes in
 * confirmCallBack saves the scheme and invokes the operation again, this time with an option
 * variable that skips the check. afterDoOperation then builds a SettleScheme from the step rows
 * and cost accounts, starts it through CalcSettleEngine, reports the result and opens the
 * generated settlement reports.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalculateSettlePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(CalculateSettlePlugin.class);

    /**
     * This one string serves as the operation key, the confirmation callback id and the option
     * variable name that marks a re-invoked run.
     */
    private static final String CONFIRMBACK_CAL = "distributcal";
    private static final String schemeEntryKey = "scheme_entry";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String opKey = event.getOperateKey();
        if (CONFIRMBACK_CAL.equals(opKey)) {
            // 方案是预置方案，并且未设置成本账簿
            Boolean presetSet = (Boolean)getModel().getValue("preset_set");
            // A preset scheme with no cost book stops the run before any scheme is built or
            // started.
            if (presetSet) {
                String schemeStr = ResManager.loadKDString("预置方案，未设置成本账簿，如需使用，请另存方案后设置成本账簿。", "CalculateSettlePlugin_5", "macc-cad-formplugin");
                this.getView().showMessage(schemeStr);
                return;
            }
            // 获取当前选择方案的方案号
            Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
            logger.info("成本核算工作台计算：开始!，方案id为【{}】", querySchemeId);
            SettleScheme scheme = getSettleScheme();
            // A null scheme means validation failed; getSettleScheme has already shown the
            // message.
            if (scheme == null) {
                return;
            }
            scheme.setSchemeId(querySchemeId);

            // A result whose "code" is "0" is treated as a failure, with a default text when "msg"
            // is empty. Any other result, including a null map, shows success; jumpPage then
            // returns at once for null.
            Map<String, Object> retMsg = CalcSettleEngine.startSettle(scheme, this.getView().getFormShowParameter().getAppId());
            if (retMsg != null && "0".equals(retMsg.get("code"))) {
                String msg = (String)retMsg.get("msg");
                if(CadEmptyUtils.isEmpty(msg))
                    msg = ResManager.loadKDString("操作失败。", "CalculateSettlePlugin_0", "macc-cad-formplugin");
                this.getView().showErrorNotification(msg);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("任务发起成功！", "CalculateSettlePlugin_7", "macc-cad-formplugin"));
                jumpPage(retMsg);
            }

            // This step runs after both the failure and success branches, re-selecting the model's
            // current row in the scheme_entry grid.
            EntryGrid entryGrid = this.getControl(schemeEntryKey);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(schemeEntryKey);
            entryGrid.selectRows(entryCurrentRowIndex);
            logger.info("成本核算工作台计算：结束!");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if(operateKey.equals(CONFIRMBACK_CAL)){
            boolean dataChanged = this.getModel().getDataChanged();
            // An unchanged scheme runs straight through with no prompt.
            if(dataChanged){
                RefObject<String> afterConfirm = new RefObject<String>();
                // The variable is present only on the re-invocation from confirmCallBack. Without
                // this test the saved run would prompt again.
                if(!source.getOption().tryGetVariableValue(CONFIRMBACK_CAL, afterConfirm)){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_CAL, this);
                    String confirmTip = ResManager.loadKDString("方案有变动，需要保存后执行，是否保存并执行？是，则原方案保存后执行，否则回到方案界面不执行。", "CalculateSettlePlugin_2", "macc-cad-formplugin");
                    getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // The current attempt is cancelled; the real run happens only when the user
                    // answers Yes and the operation is invoked again.
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Answering No does nothing further, so the operation stays cancelled and the user returns
        // to the scheme.
        if(e.getResult() == MessageBoxResult.Yes && CONFIRMBACK_CAL.equals(e.getCallBackId())){// 分摊计算
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            // The scheme is saved before the operation is invoked again, so the run uses the
            // stored scheme that afterDoOperation identifies by its current scheme id.
            holder.saveScheme();

            OperateOption operationOption  = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_CAL , "true");
            this.getView().invokeOperation(CONFIRMBACK_CAL,operationOption);
        }
    }

    /**
     * Builds one SettleTask for every sub-row of every step, whether or not it executes. Executed
     * rows whose item requires a parameter but have an empty "defaultparam_tag" add a line to the
     * failure text. rowIndex is 1-based and restarts for each step. For example, a missing value
     * on the second sub-row of a step named "3xx" reports step "3", row 2. If any failure was
     * collected, the text is shown and null is returned.
     */
    private SettleScheme getSettleScheme(){
        SettleScheme scheme = new SettleScheme();
        List<SettleTask> tasks = new ArrayList<>(10);
        DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        StringBuilder failMessage = new StringBuilder();
        for (DynamicObject dynamicObject : entryentity) {
            DynamicObjectCollection subentryentity = (DynamicObjectCollection) dynamicObject.get("subentryentity");
            int rowIndex = 0;
            for (DynamicObject subDyn : subentryentity) {
                rowIndex ++;
                boolean paramismust = subDyn.getBoolean("settleitem.paramismust");
                boolean execute = subDyn.getBoolean("execute");
                if (paramismust && execute) {
                    String defaultparam = subDyn.getString("defaultparam_tag");
                    if (CadEmptyUtils.isEmpty(defaultparam)) {
                        // 核算步骤第{0}步，任务项第{1}行，方案设置不能为空。
                        String stepname = dynamicObject.getString("stepname").substring(0, 1);
                        String schemeStr = String.format(ResManager.loadKDString("核算步骤第%1$s步，任务项第%2$s行，方案设置不能为空。%n", "CalculateSettlePlugin_8",
                                "macc-cad-formplugin"), stepname, rowIndex);
                        failMessage.append(schemeStr);
                    }
                }
                // Tasks are built even for rows that failed validation; the whole list is
                // discarded when null is returned.
                SettleTask settleTask = new SettleTask();
                settleTask.setSettleitem(subDyn.getLong("settleitem.id"));
                settleTask.setParampage(subDyn.getString("settleitem.parampage"));
                settleTask.setAppnum(subDyn.getString("settleitem.appnum"));
                settleTask.setDefaultparam(subDyn.getString("defaultparam_tag"));
                settleTask.setExecute(execute);
                settleTask.setExemethod(subDyn.getString("exemethod"));
                settleTask.setFunctype(dynamicObject.getString("stepname"));
                settleTask.setMannulconfirm(subDyn.getBoolean("mannulconfirm"));
                settleTask.setParallel(subDyn.getBoolean("parallel"));

                tasks.add(settleTask);
            }
        }
        if(!CadEmptyUtils.isEmpty(failMessage.toString())){
            this.getView().showMessage(failMessage.toString());
            return null;
        }

        DynamicObjectCollection costaccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        List<Long> costaccountIds = new ArrayList<>(10);
        for (DynamicObject costAccount : costaccounts) {
            // For each cost-account row, the object at property index 1 is read and its primary
            // key is converted to Long through its string form.
            costaccountIds.add(Long.valueOf(String.valueOf(((DynamicObject) costAccount.get(1)).getPkValue())));
        }
        scheme.setCostaccountIds(costaccountIds);
        scheme.setTasks(tasks);
        return scheme;
    }

    /**
     * With more than one report id, opens the settlement report list filtered to those ids.
     * Otherwise it opens the single report form for the first id. For example, [5, 7] opens the
     * list and [5] opens report 5.
     */
    private void jumpPage(Map<String, Object> retMsg){
        if(retMsg == null)
            return;
        List<Long> reportIds = (List<Long>) retMsg.get("reportIds");

        if(!CadEmptyUtils.isEmpty(reportIds) && reportIds.size() > 1){// 列表页面
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cad_settlereport");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("bos_list");
            // The "islinkin" custom parameter is passed on to the list view.
            parameter.getCustomParams().put("islinkin", "true");
            QFilter costAccountFilter = new QFilter("id", "in", reportIds);
            parameter.getListFilterParameter().setFilter(costAccountFilter);
            this.getView().showForm(parameter);
        }else { // 单据页面

            BillShowParameter lsp = new BillShowParameter();
            lsp.setFormId("cad_settlereport");
            lsp.setPkId(reportIds.get(0));
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        }
    }
}
