/*
 * Runs the settlement report edit form. While grid rows are packaged, it decides which per-task
 * operation buttons are visible: confirm, recalc, cancel, and the numbered link buttons. The rules
 * combine each row's substatus, its confirm flag, the report status, and whether the report's
 * period is the cost account's current period. After data binding it syncs the selected step card
 * and the progress bar. If tasks are running or waiting, it starts a five-second countdown whose
 * end triggers a refresh. It also fails running tasks whose executing instance is no longer alive.
 * Task operations either go to CalcSettleEngine.dispatchTask followed by a refresh, or open the
 * jump page chosen from the row's JSON jump parameters. Two page-cache entries are shared across
 * events: the cached current-period flag and the flag recording that the user turned auto refresh
 * off.
 */
package kd.macc.cad.formplugin.settle;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as listener of its own countdown control, so onCountDownEnd is where the timed
 * refresh happens.
 */
public class SettleReportEditPlugin extends AbstractFormPlugin implements CountDownListener {
    protected static final Log logger = LogFactory.getLog(SettleReportEditPlugin.class);
    /** 进度条 **/
    private static final String CALC_PROGRESSBAR = "progressbarap";
    /** 自动刷新 **/
    private static final String CALC_COUNTDOWN = "countdownap";
    /**
     * Used both as the toolbar item key and as the page-cache key; once the cache holds a value,
     * afterBindData no longer restarts the countdown for this page.
     */
    private static final String BTN_AUTOREFRESH = "bar_closeautorefresh";
    /**
     * 是否为当前期间
     */
    private static final String CACHE_CURRENTPERIOD = "cache_currentperiod";
    /**
     * 计算参数
     */
    private static final String CALCPARAM = "calcparam";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        CountDown countdown = this.getView().getControl(CALC_COUNTDOWN);
        // Without this listener the countdown would end silently and the page would never auto
        // refresh.
        countdown.addCountDownListener(this);
        EntryGrid entryGrid = this.getControl("subentryentity");
        // 注册监听事件
        addItemClickListeners("tbmain");
        // 进行操作列包数据事件
        entryGrid.addPackageDataListener(pkEvent -> {
            // Status comes from the report header, so it is the same for every row packaged here;
            // the other values are per row.
            String status = this.getModel().getDataEntity().getString("status");// 执行状态
            String substatus = pkEvent.getRowData().getString("substatus");
            boolean confirm = pkEvent.getRowData().getBoolean("confirm");
            String exemethod = pkEvent.getRowData().getString("exemethod");
            String jumpParam = pkEvent.getRowData().getString("jumpparam_tag");
            // 是否为当前期间
            boolean curPeriod = this.isCurrentPeriod();
            // Only operation-column cells are adjusted; every other packaged cell returns
            // untouched.
            if (!(pkEvent.getSource() instanceof OperationColumn)) {
                return;
            }
            if ("operatecolunm".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())
                || "executereport".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                // For these two columns the formatted value is the list of buttons in the cell,
                // and each button's visibility is set in place.
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                // 计算结果跳转
                CalcSettleResult settleResult = null;
                // Jump parameters are stored as JSON on the row. A parse failure is only logged
                // and leaves settleResult null, so no link button is relabelled or shown for that
                // row.
                if (!StringUtils.isEmpty(jumpParam)) {
                    try {
                        settleResult = JSON.parseObject(jumpParam, CalcSettleResult.class);
                    } catch (Exception ex) {
                        logger.error("转换json报错:{}", jumpParam);
                    }
                }
                for (OperationColItem operationColItem : operationColItems) {
                    if ("confirm".equalsIgnoreCase(operationColItem.getOperationKey())) {

                        // Confirm needs: row not yet confirmed, current period, and report not
                        // aborted. Then it shows for warning with continue-on-success, pending
                        // confirmation, or failed. Example: unconfirmed failed row in the current
                        // period of a running report shows confirm.
                        boolean confirmView = false;
                        if (!confirm && curPeriod && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                            // 警告,并且执行成功后继续
                            if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(substatus)
                                && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(exemethod)) {
                                confirmView = true;
                            }
                            // 待确认
                            if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus)) {
                                confirmView = true;
                            }
                            // 执行失败
                            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus)) {
                                confirmView = true;
                            }
                        }
                        operationColItem.setVisible(confirmView);
                    }
                    if ("recalc".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // Recalc shares the confirm gating but is shown only for failed rows.
                        boolean confirmView = false;
                        if (!confirm && curPeriod && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                            // 执行失败
                            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus)) {
                                confirmView = true;
                            }
                        }
                        operationColItem.setVisible(confirmView);
                    }
                    if ("cancel".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        boolean confirmView = false;
                        // Cancel ignores the confirm flag and report status; it shows only for
                        // waiting rows in the current period.
                        if (curPeriod && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
                            confirmView = true;
                        }
                        operationColItem.setVisible(confirmView);
                    }
                    // linkXX:link1,link2,link3
                    if (settleResult != null && !CadEmptyUtils.isEmpty(settleResult.getJumpPages())
                        && operationColItem.getOperationKey().startsWith("link")) {
                        // 输出跳转页面
                        this.showLink(settleResult, operationColItem, this.getIndex(operationColItem.getOperationKey()));
                    }
                }
            }
        });
    }

    /**
     * 工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Pausing alone would be undone by the next bind; the cache entry stops afterBindData from
        // restarting the countdown.
        if (BTN_AUTOREFRESH.equals(evt.getItemKey())) {
            CountDown countdown = this.getView().getControl(CALC_COUNTDOWN);
            countdown.pause();
            this.getPageCache().put(BTN_AUTOREFRESH, "true");
        }

    }

    /**
     * 绑定数据刷新页面
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject modelDyn = this.getModel().getDataEntity();
        CardEntry cardEntry = this.getControl("entryentity");
        // The card whose functype matches currstep is selected. If none matches, index stays 0 and
        // the first card is selected.
        String currstep = modelDyn.getString("currstep");
        int index = 0;
        DynamicObjectCollection funcTypeDyns = modelDyn.getDynamicObjectCollection("entryentity");
        if (!StringUtils.isEmpty(currstep)) {
            for (int i = 0; i < funcTypeDyns.size(); i++) {
                if (StringUtils.equals(funcTypeDyns.get(i).getString("functype"), currstep)) {
                    index = i;
                    break;
                }
            }
        } else {
            // With no current step, full progress selects the last card, for example four steps at
            // 100 select index 3; any other progress keeps the first card.
            int progress = modelDyn.getInt("progress"); // 进度
            if (progress == 100) {
                index = funcTypeDyns.size() - 1;
            }
        }
        cardEntry.selectRows(new int[] {index}, index);
        ProgressBar bar = this.getView().getControl(CALC_PROGRESSBAR);
        bar.setPercent(modelDyn.getInt("progress"));
        boolean isAutoFreshView = false;
        // Waiting tasks also count here, so the countdown keeps refreshing until nothing is queued
        // or running, unless the user turned auto refresh off.
        if (isHasRunningTask(true)) {
            String autorefresh = this.getPageCache().get(BTN_AUTOREFRESH);
            if (StringUtils.isEmpty(autorefresh)) {
                isAutoFreshView = true;
                CountDown countdown = this.getView().getControl(CALC_COUNTDOWN);
                countdown.setDuration(5);
                countdown.start();
            }
        }
        // The close button and the countdown are visible only while auto refresh is actually
        // active.
        this.getView().setVisible(isAutoFreshView, BTN_AUTOREFRESH, CALC_COUNTDOWN);
        // Liveness is checked only when some task is running; waiting tasks alone do not trigger
        // it.
        if (isHasRunningTask(false)) {
            this.judgeInstanceAlive();
        }
    }

    /**
     * 是否为当前期间，看期间是否一致
     * 
     * @return
     */
    private boolean isCurrentPeriod() {
        DynamicObject modelDyn = this.getModel().getDataEntity();
        // On a cache miss the period is resolved and the result stored, so later calls just read
        // the string.
        if (this.getPageCache().get(CACHE_CURRENTPERIOD) == null) {
            Long costaccountId = modelDyn.getLong("costaccount.id");
            DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
            // Current only when the report's period id equals the cost account's current period
            // id; no current period counts as not current.
            if (periodDyn != null && modelDyn.getLong("period.id") == periodDyn.getLong("id")) {
                this.getPageCache().put(CACHE_CURRENTPERIOD, "true");
                return true;
            }
            this.getPageCache().put(CACHE_CURRENTPERIOD, "false");
            return false;
        } else {
            return "true".equals(this.getPageCache().get(CACHE_CURRENTPERIOD));
        }
    }

    /**
     * 是否有在执行中的任务
     * 
     * @param containWait
     */
    private boolean isHasRunningTask(boolean containWait) {
        // Scans every task of every step and stops at the first match. containWait widens the
        // match from running to running-or-waiting.
        DynamicObjectCollection funcTypeDyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject funcDyn : funcTypeDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(substatus)) {
                    return true;
                }
                if (containWait && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断正在执行的任务实例是否存活
     */
    private void judgeInstanceAlive() {
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObjectCollection funcTypeDyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject funcDyn : funcTypeDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                // Only rows whose substatus equals the running settle-status value and that carry
                // an instance id are checked.
                if (!CalcSettleEnum.SETTLESTATUS_RUN.getValue().equals(substatus)) {
                    continue;
                }
                String instanceId = taskDyn.getString("instanceid");
                if (StringUtils.isEmpty(instanceId)) {
                    continue;
                }
                // A task whose instance is not alive gets an unconfirmed failure result,
                // dispatched as a next-step input like a normal completion.
                boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
                if (!isAlive) {
                    CalcSettleResult execResult = new CalcSettleResult();
                    execResult.setConfirm(false);
                    execResult.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
                    execResult.setRemark(ResManager.loadKDString("服务异常重启，设置为失败", "SettleReportEditPlugin_0",
                        "macc-cad-formplugin", new Object[0]));
                    Long taskId = taskDyn.getLong("id");
                    CalcSettleEngine.dispatchTask(this.getModel().getDataEntity().getLong("id"), taskId,
                        CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), execResult);
                    // Settle item names are joined with commas. The separator is added only after
                    // a name already exists, so the first entry has no leading comma.
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append(",");
                    }
                    DynamicObject item = taskDyn.getDynamicObject("settleitem");
                    if (item != null) {
                        msgBuilder.append(item.getString("name"));
                    }
                }
            }
        }
        // One notification lists all failed items and a single refresh reloads the statuses; when
        // no name was collected neither happens.
        if (msgBuilder.length() > 0) {
            this.getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("执行项：%s，服务异常重启，设置执行项执行状态为失败。", "SettleReportEditPlugin_1",
                        "macc-cad-formplugin", new Object[0]),
                    msgBuilder.toString()));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 操作后触发
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        Long reportId = this.getModel().getDataEntity().getLong("id");
        String curPeriodMsg = ResManager.loadKDString("非账簿当前期间，不允许操作。", "SettleReportEditPlugin_2",
            "macc-cad-formplugin", new Object[0]);
        // Each of the three task actions is refused outside the current period, the same gate that
        // controls their button visibility. The target task is the currently selected row.
        switch (operateKey) {
            case "confirm":
                // 非账簿当前期间，不允许操作；
                if (!this.isCurrentPeriod()) {
                    this.getView().showErrorNotification(curPeriodMsg);
                    return;
                }
                confirmOperate(this.getCurTaskRow(), reportId);
                break;
            case "recalc":
                // 非账簿当前期间，不允许操作；
                if (!this.isCurrentPeriod()) {
                    this.getView().showErrorNotification(curPeriodMsg);
                    return;
                }
                reCalcOperate(this.getCurTaskRow(), reportId);
                break;
            case "cancel":
                // 非账簿当前期间，不允许操作；
                if (!this.isCurrentPeriod()) {
                    this.getView().showErrorNotification(curPeriodMsg);
                    return;
                }
                cancelCalcOperate(this.getCurTaskRow(), reportId);
                break;
            case "abortcalc":
            case "dofailclass":
            case "dofailitem":
                // Abort and fail-handling operations report success only when the operation result
                // succeeded, but refresh either way.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SettleReportEditPlugin_3",
                        "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
        // Link keys reach the default case above and are handled here by the numeric suffix.
        if (operateKey.startsWith("link")) {
            this.openLink(this.getCurTaskRow(), this.getIndex(operateKey));
        }
    }

    /**
     * 获取索引
     * 
     * @param key
     * @return
     */
    private int getIndex(String key) {
        // Strips "link" and converts the rest to a zero-based index: "link2" gives 1. "link0"
        // gives -1, and "linkx" fails to parse and gives -1; callers skip -1.
        int index;
        try {
            key = key.replace("link", "");
            index = Integer.parseInt(key);
            if (index < 0) {
                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
        return index - 1;
    }

    /**
     * 获取当前选中任务行
     * 
     * @return
     */
    private DynamicObject getCurTaskRow() {
        // The sub-entry index is the current row within the currently selected step. Either index
        // past the end of its collection yields null.
        int funcIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int taskIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObjectCollection dynCols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if (dynCols.size() > funcIndex) {
            DynamicObject functypeDyn = dynCols.get(funcIndex);
            DynamicObjectCollection taskDyns = functypeDyn.getDynamicObjectCollection("subentryentity");
            if (taskDyns.size() > taskIndex) {
                DynamicObject taskDyn = taskDyns.get(taskIndex);
                return taskDyn;
            }
        }
        return null;
    }

    /**
     * 手工确认
     * 
     * @param taskDyn
     * @param reportId
     */
    private void confirmOperate(DynamicObject taskDyn, Long reportId) {
        // With no selected task row the operation is silently ignored.
        if (taskDyn == null) {
            return;
        }
        // A manual confirmation is sent as a confirmed success result through the next-step input,
        // like an automatic completion.
        CalcSettleResult execResult = new CalcSettleResult();
        // 手工确认
        execResult.setConfirm(true);
        execResult.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
        Long taskId = taskDyn.getLong("id");
        CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), execResult);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 重新计算
     * 
     * @param taskDyn
     * @param reportId
     */
    private void reCalcOperate(DynamicObject taskDyn, Long reportId) {
        if (taskDyn == null) {
            return;
        }
        Long taskId = taskDyn.getLong("id");
        try {
            // Rerun of a failed task. A dispatch error is logged and shown with its message, and
            // the page refreshes whether or not it succeeded.
            CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue(), null);
        } catch (Exception ex) {
            logger.error("取消操作失败：", ex);
            String info = ResManager.loadKDString("操作失败：", "SettleReportEditPlugin_4", "macc-cad-formplugin",
                new Object[0]);
            this.getView().showErrorNotification(info + ex.getMessage());
        }

        this.getView().invokeOperation("refresh");
    }

    /**
     * 取消计算
     * 
     * @param taskDyn
     * @param reportId
     */
    private void cancelCalcOperate(DynamicObject taskDyn, Long reportId) {
        if (taskDyn == null) {
            return;
        }
        Long taskId = taskDyn.getLong("id");
        // Cancels a waiting run; unlike recalc, a dispatch exception here is not caught.
        CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_CANCELRUN.getValue(), null);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 显示跳转链接名称
     * 
     * @param settleResult
     * @param operationColItem
     * @param index
     */
    private void showLink(CalcSettleResult settleResult, OperationColItem operationColItem, int index) {
        // A negative index, or a missing page at that index, leaves the button's default name and
        // visibility.
        if (index < 0) {
            return;
        }
        // Guards against fewer jump pages than link buttons, for example a link3 button when only
        // two pages exist.
        if (settleResult.getJumpPages().size() <= index || settleResult.getJumpPages().get(index) == null) {
            return;
        }
        SettleJumpPage jumpPage = settleResult.getJumpPages().get(index);
        // The button is relabelled with the jump page's name before being shown.
        operationColItem.setOperationName(new LocaleString(jumpPage.getName()));
        operationColItem.setVisible(true);
    }

    /**
     * 打开跳转页面
     * 
     * @param taskDyn
     * @param openIndex
     */
    private void openLink(DynamicObject taskDyn, int openIndex) {
        if (taskDyn == null) {
            return;
        }
        if (openIndex < 0) {
            return;
        }
        // 计算结果跳转
        String jumpParam = taskDyn.getString("jumpparam_tag");
        CalcSettleResult settleResult = null;
        if (!StringUtils.isEmpty(jumpParam)) {
            try {
                settleResult = JSON.parseObject(jumpParam, CalcSettleResult.class);
            } catch (Exception ex) {
                logger.error("转换json报错:{}", jumpParam);
            }
        }
        
        // Nothing opens when the parameters are missing, unparsable, or have no pages.
        if (settleResult == null || CadEmptyUtils.isEmpty(settleResult.getJumpPages())) {
            return;
        }
        // 输出跳转页面
        if (settleResult.getJumpPages().size() <= openIndex || settleResult.getJumpPages().get(openIndex) == null) {
            return;
        }
        SettleJumpPage jumpPage = settleResult.getJumpPages().get(openIndex);
        // The open type chooses list, bill, report or form; any other type opens nothing.
        if (CalcSettleEnum.OPTYPE_LIST.getValue().equals(jumpPage.getOpenType())) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(jumpPage.getSourcepage());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("bos_list");
            parameter.setCaption(jumpPage.getName());
            // The filter parameter is left empty; page parameters only reach the list as custom
            // parameters.
            ListFilterParameter filterParam = new ListFilterParameter();
            // 参数赋值
            if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                    parameter.getCustomParams().put(param.getKey(), param.getValue());
                }
            }
            parameter.setListFilterParameter(filterParam);
            this.getView().showForm(parameter);
        } else if (CalcSettleEnum.OPTYPE_BILL.getValue().equals(jumpPage.getOpenType())) {
            BillShowParameter lsp = new BillShowParameter();
            lsp.setFormId(jumpPage.getSourcepage());
            // 参数赋值
            if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                // The bill's primary key is taken from "pkId", falling back to "id"; every
                // parameter is still copied into the custom parameters as well.
                Object pkId = jumpPage.getParam().get("pkId");
                if (pkId == null) {
                    pkId = jumpPage.getParam().get("id");
                }
                if (pkId != null) {
                    lsp.setPkId(pkId);
                }
                for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                    lsp.getCustomParams().put(param.getKey(), param.getValue());
                }
            }
            lsp.setCaption(jumpPage.getName());
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        } else if (CalcSettleEnum.OPTYPE_REPORT.getValue().equals(jumpPage.getOpenType())) {
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId(jumpPage.getSourcepage());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(jumpPage.getName());
            if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                    showParameter.setCustomParam(param.getKey(), param.getValue());
                }
            }
            // A blank report query parameter is attached only when the page asks for a query.
            if (jumpPage.isQuery()) {
                showParameter.setQueryParam(new ReportQueryParam());
            }
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else if (CalcSettleEnum.OPTYPE_FORM.getValue().equals(jumpPage.getOpenType())) {
            // Unlike the other three types, no caption is set for a plain form.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(jumpPage.getSourcepage());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                    showParameter.setCustomParam(param.getKey(), param.getValue());
                }
            }
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 倒计时结束后触发
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        // Only the settlement countdown triggers a refresh; other countdown controls on the form
        // are ignored.
        CountDownListener.super.onCountDownEnd(evt);
        CountDown countDown = (CountDown)evt.getSource();
        if (countDown.getKey().equals(CALC_COUNTDOWN)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the parameter control never reach click.
        this.addClickListeners(CALCPARAM);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if (CALCPARAM.equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            // The parameter page comes from the settle item's parampage field. Without a settle
            // item, no form opens.
            DynamicObject settleitem = (DynamicObject)this.getModel().getValue("settleitem");
            if (!CadEmptyUtils.isEmpty(settleitem)) {
                showParameter.setFormId(settleitem.getString("parampage"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The default parameters, a hide flag and the settle item number are passed to the
                // modal page, and its close callback is keyed by this field key.
                showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
                showParameter.getCustomParams().put("hideflag", true);
                showParameter.getCustomParams().put("settleitemnumber", settleitem.get("number"));
                showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
                this.getView().showForm(showParameter);
            }
        }
    }
}
