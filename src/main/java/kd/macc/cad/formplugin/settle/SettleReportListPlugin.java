/*
 * Customizes the settlement report list: it limits the org filter to accounting orgs and picks its
 * default, remembers the chosen org in the page cache, asks for confirmation before aborting a
 * calculation, and starts a fixed settlement scheme from a toolbar item. filterContainerInit fills
 * the org filter's options and default from getCurrOrgId, which reads or seeds the page-cache key
 * "orgId". filterContainerSearchClick writes the searched org into that same key and then reruns
 * filterContainerInit with the args saved on the earlier call. Aborting runs in order:
 * beforeItemClick cancels the click and shows a confirm, confirmCallBack invokes "abortcalc", and
 * afterDoOperation notifies and refreshes.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class SettleReportListPlugin extends AbstractListPlugin {

    /**
     * Returns the name of the list model's data entity type, which is passed to OrgHelper as the
     * entity key when loading the accounting orgs.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Holds the args from the last non-lookup filterContainerInit call so that a search can rerun
     * the init. It stays null until that call happens, and it stays null if the list is only ever
     * opened as a lookup.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Must match the id given to ConfirmCallBackListener in beforeItemClick, or confirmCallBack
     * will ignore the user's answer.
     */
    private static final String CONFIRMBACK_ABORTCALC = "abortcalc";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {           //引出页面不做处理
            return;
        }
        // The args are saved before the empty-org check, so a later search can rerun this method
        // even when no accounting orgs came back the first time.
        this.filterContainerInitArgs = args;
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        // With no accounting orgs the filter keeps its own options and default. Returning here
        // also keeps getCurrOrgId from falling back to acctOrgs.get(0) on an empty list.
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        String orgId = this.getCurrOrgId(acctOrgs);
        // A non-empty "islinkin" custom param clears only the filter default. getCurrOrgId has
        // already run, so the page cache may still hold an org id.
        String islinkin = (String)listShowParameter.getCustomParam("islinkin");
        if (!StringUtils.isEmpty(islinkin)) {
            orgId = null;
        }
        for (final FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                break;
            }
            final CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            final String fieldName = commonFilterColumn.getFieldName();
            final List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                // Replaces the column's options with the accounting orgs. The case has no break
                // and falls into default, which breaks, so other filter columns are left
                // unchanged.
                case "org.id": {
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns the cached org id when one exists. On a null or empty cache it uses the request's
     * current org if checkOrgFunction accepts it with "10", and otherwise the value of the first
     * combo item; it caches the result either way. Example: the cache is empty and current org 100
     * passes the check, so "100" is cached and later calls return "100" without checking again.
     * The fallback needs acctOrgs to be non-empty.
     */
    private String getCurrOrgId(final List<ComboItem> acctOrgs) {
        String orgId = this.getPageCache().get("orgId");
        if (orgId == null || "".equals(orgId)) {
            final Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                orgId = currAcctOrg + "";
            }
            else {
                final ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }
            this.getPageCache().put("orgId", orgId);
        }
        return orgId;
    }

    /**
     * Scans each "customfilter" entry, whose "FieldName" and "Value" lists are read as parallel
     * lists sharing the index j. Each "org.id" match stores its value in the page cache and reruns
     * filterContainerInit, so the org filter's default follows the search. An empty value list
     * returns at once, and any entries after it are not processed.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        final Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        final List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        String accountorgId = "";
        for (int i = 0; i < customfilter.size(); ++i) {
            final Map<String, List<Object>> filter = customfilter.get(i);
            final List<Object> listFieldName = filter.get("FieldName");
            final List<Object> listValue = filter.get("Value");
            for (int j = 0; j < listFieldName.size(); ++j) {
                final String fieldName = (String)listFieldName.get(j);
                switch (fieldName) {
                    case "org.id": {
                        if (listValue == null || listValue.isEmpty()) {
                            return;
                        }
                        // The value is taken at the same index j as the matching field name.
                        accountorgId = (String)listValue.get(j);
                        this.getPageCache().put("orgId", accountorgId);
                        // The cache now holds the searched id, so getCurrOrgId returns it without
                        // checks and it becomes the filter default. This relies on the args saved
                        // during the earlier init.
                        this.filterContainerInit(this.filterContainerInitArgs);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    /**
     * For the abort and the two failure-handling operation keys, a success notice appears only
     * when the operation succeeded. The list is refreshed in every case, so a failed run still
     * shows current rows. Other operation keys get no extra handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "abortcalc":
            case "dofailclass":
            case "dofailitem":{
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SettleReportListPlugin_0", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
                break;
            }

        }
    }

    /**
     * Both toolbar keys lead to the same confirm. Cancelling the click means the abort operation
     * runs only through confirmCallBack after the user answers Yes.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tbl_abortcalc".equals(itemKey) || "bar_abortcalc".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("您确认中止计算？", "SettleReportListPlugin_1", "macc-cad-formplugin",
                    new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("abortcalc", this));
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Both a Yes answer and the abort callback id are required. A No answer, or a callback
        // from any other confirm, does nothing here.
        if ((e.getResult() == MessageBoxResult.Yes) && (SettleReportListPlugin.CONFIRMBACK_ABORTCALC.equals(e.getCallBackId()))) {
            OperateOption operationOption = OperateOption.create();
            // The confirmed call sends the variable "abortcalc" set to "true" in the operation
            // option, so the operation receives it with the request.
            operationOption.setVariableValue("abortcalc", "true");
            this.getView().invokeOperation("abortcalc", operationOption);
        }
    }

    /**
     * Only "baritemap1" is handled. It builds a SettleScheme with a single cost account id and
     * scheme id 1, fills in its tasks, starts it through CalcSettleEngine.startSettle with app
     * "aca", reports the result and then refreshes the list.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritemap1".equals(itemKey)) {
            SettleScheme scheme = new SettleScheme();
            List<Long> costaccountIds = new ArrayList<>(10);
            costaccountIds.add(1626749165243785216L);
            scheme.setCostaccountIds(costaccountIds);
            scheme.setSchemeId(1L);

            // Nine tasks are built: four with FUNCTYPE_READY, one with FUNCTYPE_CALC and four with
            // FUNCTYPE_ACCOUNT. All share the same settle item and app "sca", are set to execute
            // and need no manual confirm. task10_1 and task20_1 use EXECUTE_SUCCNEXT and the rest
            // use EXECUTE_COMPNEXT. Only task10_2 is not parallel.
            List<SettleTask> tasks = new ArrayList<>(10);
            SettleTask task10_1 = new SettleTask();
            task10_1.setSettleitem(1813981837060687872L);
            task10_1.setParampage("");
            task10_1.setAppnum("sca");
            task10_1.setCalcparam("");
            task10_1.setExecute(true);
            task10_1.setExemethod(CalcSettleEnum.EXECUTE_SUCCNEXT.getValue());
            task10_1.setFunctype(CalcSettleEnum.FUNCTYPE_READY.getValue());
            task10_1.setMannulconfirm(false);
            task10_1.setParallel(true);
            tasks.add(task10_1);
            SettleTask task10_2 = new SettleTask();
            task10_2.setSettleitem(1813981837060687872L);
            task10_2.setParampage("");
            task10_2.setAppnum("sca");
            task10_2.setCalcparam("");
            task10_2.setExecute(true);
            task10_2.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task10_2.setFunctype(CalcSettleEnum.FUNCTYPE_READY.getValue());
            task10_2.setMannulconfirm(false);
            task10_2.setParallel(false);
            tasks.add(task10_2);
            SettleTask task10_3 = new SettleTask();
            task10_3.setSettleitem(1813981837060687872L);
            task10_3.setParampage("");
            task10_3.setAppnum("sca");
            task10_3.setCalcparam("");
            task10_3.setExecute(true);
            task10_3.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task10_3.setFunctype(CalcSettleEnum.FUNCTYPE_READY.getValue());
            task10_3.setMannulconfirm(false);
            task10_3.setParallel(true);
            tasks.add(task10_3);
            SettleTask task10_4 = new SettleTask();
            task10_4.setSettleitem(1813981837060687872L);
            task10_4.setParampage("");
            task10_4.setAppnum("sca");
            task10_4.setCalcparam("");
            task10_4.setExecute(true);
            task10_4.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task10_4.setFunctype(CalcSettleEnum.FUNCTYPE_READY.getValue());
            task10_4.setMannulconfirm(false);
            task10_4.setParallel(true);
            tasks.add(task10_4);
            scheme.setTasks(tasks);

            SettleTask task20_1 = new SettleTask();
            task20_1.setSettleitem(1813981837060687872L);
            task20_1.setParampage("");
            task20_1.setAppnum("sca");
            task20_1.setCalcparam("");
            task20_1.setExecute(true);
            task20_1.setExemethod(CalcSettleEnum.EXECUTE_SUCCNEXT.getValue());
            task20_1.setFunctype(CalcSettleEnum.FUNCTYPE_CALC.getValue());
            task20_1.setMannulconfirm(false);
            task20_1.setParallel(true);
            tasks.add(task20_1);

            SettleTask task40_1 = new SettleTask();
            task40_1.setSettleitem(1813981837060687872L);
            task40_1.setParampage("");
            task40_1.setAppnum("sca");
            task40_1.setCalcparam("");
            task40_1.setExecute(true);
            task40_1.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task40_1.setFunctype(CalcSettleEnum.FUNCTYPE_ACCOUNT.getValue());
            task40_1.setMannulconfirm(false);
            task40_1.setParallel(true);
            tasks.add(task40_1);
            SettleTask task40_2 = new SettleTask();
            task40_2.setSettleitem(1813981837060687872L);
            task40_2.setParampage("");
            task40_2.setAppnum("sca");
            task40_2.setCalcparam("");
            task40_2.setExecute(true);
            task40_2.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task40_2.setFunctype(CalcSettleEnum.FUNCTYPE_ACCOUNT.getValue());
            task40_2.setMannulconfirm(false);
            task40_2.setParallel(true);
            tasks.add(task40_2);
            SettleTask task40_3 = new SettleTask();
            task40_3.setSettleitem(1813981837060687872L);
            task40_3.setParampage("");
            task40_3.setAppnum("sca");
            task40_3.setCalcparam("");
            task40_3.setExecute(true);
            task40_3.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task40_3.setFunctype(CalcSettleEnum.FUNCTYPE_ACCOUNT.getValue());
            task40_3.setMannulconfirm(false);
            task40_3.setParallel(true);
            tasks.add(task40_3);
            SettleTask task40_4 = new SettleTask();
            task40_4.setSettleitem(1813981837060687872L);
            task40_4.setParampage("");
            task40_4.setAppnum("sca");
            task40_4.setCalcparam("");
            task40_4.setExecute(true);
            task40_4.setExemethod(CalcSettleEnum.EXECUTE_COMPNEXT.getValue());
            task40_4.setFunctype(CalcSettleEnum.FUNCTYPE_ACCOUNT.getValue());
            task40_4.setMannulconfirm(false);
            task40_4.setParallel(true);
            tasks.add(task40_4);
            // The list is set again after all nine tasks are added, so the scheme gets the full
            // list whatever the first setTasks call did with the reference.
            scheme.setTasks(tasks);

            Map<String,Object> retMsg = CalcSettleEngine.startSettle(scheme, "aca");
            // A non-null result whose "code" is "0" counts as failure. It shows the returned
            // "msg", or the localized default failure text when msg is empty. Any other result,
            // including null, shows the success notice.
            if (retMsg != null && "0".equals(retMsg.get("code"))){
                String msg = (String)retMsg.get("msg");
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = ResManager.loadKDString("操作失败。", "SettleReportListPlugin_2", "macc-cad-formplugin", new Object[0]);
                }
                this.getView().showErrorNotification(msg);
            }
            else {
                this.getView().showSuccessNotification(ResManager.loadKDString("任务发起成功！", "SettleReportListPlugin_4", "macc-cad-formplugin", new Object[0]));
            }
            // The list is refreshed after both failure and success, so the task rows reflect
            // whatever the engine recorded.
            this.getView().invokeOperation("refresh");
        }
    }
}
