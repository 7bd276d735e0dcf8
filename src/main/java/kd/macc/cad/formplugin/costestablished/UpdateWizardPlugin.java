/*
 * Drives a two-stage cost update wizard for one cost update bill, passed in as the costupdateid
 * custom parameter. Opening the form starts the pre-update progress bar and hands an UpdateParam
 * to PreUpdateCalcTask on a static pool. Clicking next checks permission, takes calculation mutex
 * locks and queues a CostUpdateTask. Both tasks run off the UI thread, so onProgress polls the
 * page cache keys preprogress, progress, tip_fail and taskid, which this class only reads, and
 * uses them to update labels, step rows and result lists. Every result list is filtered by the
 * updatebillid field stored on the update bill.
 */
package kd.macc.cad.formplugin.costestablished;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Keeps no per-wizard state in fields; whatever must last between events lives in the page cache,
 * the form model or the show parameters, so each handler re-reads what it needs.
 */
public class UpdateWizardPlugin extends AbstractFormPlugin implements ProgresssListener, ClickListener, IConfirmCallBack {
    private Log logger = LogFactory.getLog(UpdateWizardPlugin.class);
    /**
     * Each suffix is appended to billlistap, giving billlistapc, billlistaps and billlistapp;
     * filternull and showPreUpdateResult work only on these three lists.
     */
    private static final String[] PRE_UPDATE_LIST_SUFFIXES = new String[]{"c", "s", "p"};// 预更新结果列表控件标识后缀
    /**
     * These give billlistapa, billlistapb and billlistapn, which only showUpdateResult fills or
     * clears after the formal update.
     */
    private static final String[] UPDATE_LIST_SUFFIXES = new String[]{"a", "b", "n"};// 正式更新结果列表控件标识后缀
    /**
     * Custom show parameter holding the id of the cad_costupdatenew bill; each step reads it again
     * instead of keeping it in a field.
     */
    private static final String COSTUPDATEID = "costupdateid";
    /**
     * Page cache key polled in onProgress for the pre-update percent, where the strings 100 and -1
     * are handled as finished and failed.
     */
    private static final String PREPROGRESS = "preprogress";

    // 异步执行预更新计算的线程池
    private static ThreadPool threadPoolPre = ThreadPools.newFixedThreadPool("ProgressPreCostUpdate", 3);

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        ProgressBar progressBar = (ProgressBar) view.getControl("progresspre");
        progressBar.start();
        initWizard(view);
        this.getView().setEnable(false, new String[]{"btnnext"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮的监听事件
        this.addClickListeners(new String[]{"btncancel", "btnprerun", "btnnext", "btnrun", "btncomplate"});
        this.addItemClickListeners("advcontoolbarap", "advcontoolbaraprpt");
        // Both bars report to this plugin, and onProgress tells them apart by the tab that is
        // showing, not by which bar raised the event.
        ProgressBar progressPreBar = (ProgressBar) this.getView().getControl("progresspre");
        progressPreBar.addProgressListener(this); // 进度条添加监听
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progress");// 主进度条添加监听
        progressBar.addProgressListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the next button is guarded: without update permission on cad_updatewizard the click
        // is cancelled, so click never reaches initUpdateStep and no locks are taken.
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        if ("btnnext".equals(source.getKey())){
            boolean flag = CostUpdateHelper.hasUpdatePerm("cad_updatewizard");
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。", "UpdateWizardPlugin_22", "macc-cad-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btncancel":// 取消
                this.getView().close();
                break;
            case "btnnext": // 下一步
                initUpdateStep();
                break;
            case "btncomplate": // 完成
                // The task id comes from the page cache; until it has been set, finish does
                // nothing and the wizard stays open.
                String taskId = this.getPageCache().get("taskid");
                if (!CadEmptyUtils.isEmpty(taskId)) {
                    openUpdateLog(Long.valueOf(taskId));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "exportexcel":// 导出Excel
                showExportExcel();
                break;
            case "costinforpt":
            case "storageinforpt":
            case "productinforpt":
                // All three report items use the same bill id; getReportShowParameter chooses the
                // report from the item key, and a null result opens nothing.
                Long updateBillId = (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID);
                ReportShowParameter parameter = CostUpdateHelper.getReportShowParameter(evt.getItemKey(), updateBillId);
                if (parameter != null) {
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        logger.info("插件中的PageId:{}", this.getView().getPageId());
        // tabpageap1 holds the formal update and tabpageap the pre-update; any other tab ignores
        // the event.
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        switch (currentTab) {
            case "tabpageap1": // 正式更新的进度
                String cacheProgress = this.getPageCache().get("progress");
                String errTip = this.getPageCache().get("tip_fail");
                // The finished check runs before the failure check, so a cached progress of 100
                // shows the results even if tip_fail is also set; on finish run is disabled,
                // complete enabled and the result panel replaces the tip panel.
                if ("100".equals(cacheProgress)) {
                    ProgressBar progressBar = (ProgressBar) this.getView().getControl("progress");
                    progressBar.setPercent(100);
                    progressBar.stop();
                    this.getView().setEnable(false, new String[]{"btnrun"});
                    this.getView().setEnable(true, new String[]{"btncomplate"});
                    showUpdateResult();
                    this.getView().setVisible(false, new String[]{"flextip"});
                    this.getView().setVisible(true, new String[]{"flexresult"});
                } else if (!CadEmptyUtils.isEmpty(errTip)) {
                    ProgressBar progressBar = (ProgressBar) this.getView().getControl("progress");
                    progressBar.setPercent(100);
                    progressBar.stop();
                    this.getView().showErrorNotification(errTip);
                } else {
                    // A missing progress value counts as 0, which marks the first step row as
                    // current.
                    modifyStep(progressEvent, CadEmptyUtils.isEmpty(cacheProgress) ? 0 : Integer.valueOf(cacheProgress));
                }
                break;
            case "tabpageap":   //预更新进度
                String progress = this.getPageCache().get(PREPROGRESS);
                logger.info("插件中的Grogress:{}", progress);
                // Once finished, the result lists load first and then isExistUpdateData alone
                // decides the final enable state of next.
                if ("100".equals(progress)) {
                    ProgressBar progressBar = (ProgressBar) this.getView().getControl("progresspre");
                    progressBar.setPercent(100);
                    progressBar.stop();
                    showPreUpdateResult();
                    this.getView().setVisible(false, new String[]{"flexpretip"});
                    this.getView().setVisible(true, new String[]{"flexpreresult"});
                    this.getView().setEnable(isExistUpdateData(), new String[]{"btnnext"});
                } else if ("-1".equals(progress)) {     // 预更新计算发生异常，需要分析原因
                    // On -1 the bar stops without being set to 100 and next is left disabled.
                    ProgressBar progressBar = (ProgressBar) this.getView().getControl("progresspre");
                    progressBar.stop();
                    Label lblPreTip = (Label) this.getView().getControl("lblpretip");
                    lblPreTip.setText(ResManager.loadKDString("预更新异常，请查询日志进行问题分析。", "UpdateWizardPlugin_0", "macc-cad-formplugin"));

                } else {
                    // Any other value, with an empty value read as 0, only updates the stage text
                    // and percent.
                    this.modifyTip(progressEvent, CadEmptyUtils.isEmpty(progress) ? 0 : Integer.valueOf(progress));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新成本更新步骤的状态图标
     */
    private void modifyStep(ProgressEvent progressEvent, Integer progress) {
        // The thresholds map the percent to the current step: rows before it get D, the current
        // row C and later rows A. For 45, rows 0 to 2 get D, row 3 C and rows 4 to 6 A. For 100 or
        // more no branch matches and only the percent label changes.
        if (progress < 10) {
            this.getModel().setValue("runresult", "C", 0);
            this.getModel().setValue("runresult", "A", 1);
            this.getModel().setValue("runresult", "A", 2);
            this.getModel().setValue("runresult", "A", 3);
            this.getModel().setValue("runresult", "A", 4);
            this.getModel().setValue("runresult", "A", 5);
            this.getModel().setValue("runresult", "A", 6);
        } else if (progress < 20) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "C", 1);
            this.getModel().setValue("runresult", "A", 2);
            this.getModel().setValue("runresult", "A", 3);
            this.getModel().setValue("runresult", "A", 4);
            this.getModel().setValue("runresult", "A", 5);
            this.getModel().setValue("runresult", "A", 6);
        } else if (progress < 40) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "C", 2);
            this.getModel().setValue("runresult", "A", 3);
            this.getModel().setValue("runresult", "A", 4);
            this.getModel().setValue("runresult", "A", 5);
            this.getModel().setValue("runresult", "A", 6);
        } else if (progress < 50) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "D", 2);
            this.getModel().setValue("runresult", "C", 3);
            this.getModel().setValue("runresult", "A", 4);
            this.getModel().setValue("runresult", "A", 5);
            this.getModel().setValue("runresult", "A", 6);
        } else if (progress < 60) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "D", 2);
            this.getModel().setValue("runresult", "D", 3);
            this.getModel().setValue("runresult", "C", 4);
            this.getModel().setValue("runresult", "A", 5);
            this.getModel().setValue("runresult", "A", 6);
        } else if (progress < 80) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "D", 2);
            this.getModel().setValue("runresult", "D", 3);
            this.getModel().setValue("runresult", "D", 4);
            this.getModel().setValue("runresult", "C", 5);
            this.getModel().setValue("runresult", "A", 6);
        } else if (progress < 100) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "D", 2);
            this.getModel().setValue("runresult", "D", 3);
            this.getModel().setValue("runresult", "D", 4);
            this.getModel().setValue("runresult", "D", 5);
            this.getModel().setValue("runresult", "C", 6);
        }
        this.getView().updateView("entryentity");
        Label lblPercent = (Label) this.getView().getControl("lblpencent");
        lblPercent.setText(progress + "%");
        // Handing the value back through the event sets what the formal bar displays; the label
        // written here is lblpencent on the formal tab.
        progressEvent.setProgress(progress);
    }

    /**
     * 更新进度条的描述
     */
    private void modifyTip(ProgressEvent progressEvent, Integer progress) {
        String tip = "";
        // Only the exact values 0, 5, 10, 20, 40, 60, 80, 90 and 100 get a stage message; a
        // percent such as 30 falls to the generic text while the percent label still shows 30%.
        switch (progress) {
            case 0:
                tip = ResManager.loadKDString("正在进行中..", "UpdateWizardPlugin_1", "macc-cad-formplugin");
                break;
            case 5:
                tip = ResManager.loadKDString("清除申请单与确认单间关系...", "UpdateWizardPlugin_2", "macc-cad-formplugin");
                break;
            case 10:
                tip = ResManager.loadKDString("检查是否来源于“快速更新”...", "UpdateWizardPlugin_3", "macc-cad-formplugin");
                break;
            case 20:
                tip = ResManager.loadKDString("快速更新调用卷算中...", "UpdateWizardPlugin_4", "macc-cad-formplugin");
                break;
            case 40:
                tip = ResManager.loadKDString("当前源成本类型下，改动的基础资料进行卷算中...", "UpdateWizardPlugin_5", "macc-cad-formplugin");
                break;
            case 60:
                tip = ResManager.loadKDString("标准成本计算进行中...", "UpdateWizardPlugin_6", "macc-cad-formplugin");
                break;
            case 80:
                tip = ResManager.loadKDString("正在进行更新差异计算...", "UpdateWizardPlugin_7", "macc-cad-formplugin");
                break;
            case 90:
                tip = ResManager.loadKDString("申请单与确认单建立关系...", "UpdateWizardPlugin_8", "macc-cad-formplugin");
                break;
            case 100:
                tip = ResManager.loadKDString("预更新完成", "UpdateWizardPlugin_9", "macc-cad-formplugin");
                break;
            default:
                tip = ResManager.loadKDString("正在进行中...", "UpdateWizardPlugin_10", "macc-cad-formplugin");
                break;
        }
        Label lblPreTip = (Label) this.getView().getControl("lblpretip");
        lblPreTip.setText(tip);
        // Writes to lblprepencent on the pre-update tab, whereas modifyStep writes to lblpencent.
        Label lblPrePercent = (Label) this.getView().getControl("lblprepencent");
        lblPrePercent.setText(progress + "%");
        this.getView().updateView("lblpretip");
        progressEvent.setProgress(progress);
    }

    /**
     * 初始化向导，列表和按钮状态
     */
    private void initWizard(IFormView view) {
        // Without a bill id the pre-update lists are blanked and no pre-update task is queued.
        Long costUpdateId = (Long) view.getFormShowParameter().getCustomParam(COSTUPDATEID);
        if (costUpdateId == null) {
            filternull();
            return;
        }
        // The loaded bill supplies the bill number, the source and target cost type names and the
        // source cost type's currency for the header labels.
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(costUpdateId, "cad_costupdatenew");
        Label labBillNo = (Label) this.getView().getControl("labbillno");
        labBillNo.setText(updateBill.getString("billno"));
        Label labsrccosttype = (Label) this.getView().getControl("labsrccosttype");
        labsrccosttype.setText(updateBill.getString("srccosttype.name"));
        Label labtarcosttype = (Label) this.getView().getControl("labtarcosttype");
        labtarcosttype.setText(updateBill.getString("targetcosttype.name"));
        StringBuilder sg = new StringBuilder();
        DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
        // Each attached target cost type name is prefixed with 、 and substring(1) drops the
        // leading one: names X and Y build 、X、Y and show X、Y. With no attached types the label is
        // hidden.
        for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
            DynamicObject costType = attachTargetCostType.getDynamicObject("fbasedataid");
            sg.append("、");
            sg.append(costType.getString("name"));
        }
        if (sg.length() > 0) {
            Label labAttCostType = (Label) this.getControl("labattcosttype");
            labAttCostType.setText(sg.substring(1));
        } else {
            this.getView().setVisible(false, new String[]{"labattcosttype"});
        }
        Label labcurrency = (Label) this.getView().getControl("labcurrency");
        labcurrency.setText(updateBill.getString("srccosttype.currency.name"));
        String effectTime = null;
        // The effective time shows only when the bill has a period and the target cost type is
        // updated by period; it is the period start formatted to the second. In every other case
        // both effective-time labels are hidden.
        Boolean isUpdateByPeriod = updateBill.getDynamicObject("period") != null && CostUpdateHelper.isUpdateByPeriod(updateBill.getLong("targetcosttype.id"));
        if (Boolean.TRUE.equals(isUpdateByPeriod)) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(updateBill.getLong("period.id"));
            // A date array that is empty or not of length two leaves the effective time empty.
            if (!CadEmptyUtils.isEmpty(dates) && dates.length == 2) {
                effectTime = DateUtils.formatDate(dates[0], "yyyy-MM-dd HH:mm:ss");
                logger.info(String.format("按期更新%s", dates[0]));
            }
        }
        if (CadEmptyUtils.isEmpty(effectTime)) {
            this.getView().setVisible(false, new String[]{"labeleffecttime", "labeffecttime"});
        } else {
            Label labeffecttime = (Label) this.getView().getControl("labeffecttime");
            labeffecttime.setText(effectTime);
        }
        // The pre-update result panel stays hidden until onProgress sees the pre-update finish.
        this.getView().setVisible(false, new String[]{"flexpreresult"});
        // The request context is read here on the form's thread and carried in the parameter,
        // together with this page id, to the pool thread that runs the task.
        UpdateParam updateParam = new UpdateParam();
        updateParam.setRc(RequestContext.get()); // 设置请求上下文
        updateParam.setPageId(view.getPageId());
        // The quickUpdateFlag parameter is unboxed to boolean, so the caller must supply it; the
        // bill's isquickupdate flag can switch quick mode on but never off, and quick mode sets
        // IsTrackUpdate to false.
        boolean isQuickUpdate = (boolean) this.getView().getFormShowParameter().getCustomParam("quickUpdateFlag");
        isQuickUpdate = isQuickUpdate || updateBill.getBoolean("isquickupdate");
        updateParam.setQuickUpdateFlag(isQuickUpdate);
        if (isQuickUpdate) {
            updateParam.setIsTrackUpdate(false);
        }
        updateParam.setIsPurMat((Boolean) this.getView().getFormShowParameter().getCustomParam("isPurMat"));
        updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
        // Only this one bill id is updated; the caller's toUpdatePKs become the source bill ids.
        updateParam.setUpdatBillIds(Lists.newArrayList(updateBill.getLong("id")));
        updateParam.setSourceBillIds((List<Long>) this.getView().getFormShowParameter().getCustomParam("toUpdatePKs"));
        PreUpdateCalcTask preTask = new PreUpdateCalcTask(updateParam);
        try {
            // If queuing throws, the error is logged and the shared static pool is closed and
            // replaced, so later wizards can still queue their pre-update.
            threadPoolPre.execute(preTask);
        } catch (Exception ex) {
            logger.error(ex);
            threadPoolPre.close();
            threadPoolPre = ThreadPools.newFixedThreadPool("ProgressPreCostUpdate", 3);
        }
    }

    /**
     * 空过滤
     */
    private void filternull() {
        // One id-equals-0 filter is set as a fresh client filter on each of the three pre-update
        // lists before refreshing; the formal-update lists are handled by showUpdateResult
        // instead.
        QFilter filter = new QFilter("id", "=", 0L);
        for (String listName : PRE_UPDATE_LIST_SUFFIXES) {
            BillList billList = (BillList) this.getView().getControl("billlistap" + listName);
            FilterParameter parameter = new FilterParameter();
            parameter.getQFilters().add(filter);
            billList.setClientQueryFilterParameter(parameter);
            billList.refreshData();
        }
    }

    /**
     * 显示预更新的结果
     */
    private void showPreUpdateResult() {
        // The start time only feeds the elapsed-milliseconds log written after the lists load.
        long time = System.currentTimeMillis();

        // 先查询该预更新单据下的正式的更新单
        Long updateBillId = (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID);
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        // Only updatebillid is queried; it links this update bill to the confirmation bill whose
        // rows the lists show.
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        // With no row or an empty link the lists are cleared and blanked, and both prerun and next
        // are disabled.
        if (updateBill == null || CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
            for (String listName : PRE_UPDATE_LIST_SUFFIXES) {
                BillList billList = (BillList) this.getView().getControl("billlistap" + listName);
                billList.clearData();
            }
            filternull();
            this.getView().setEnable(false, new String[]{"btnprerun", "btnnext"});

        } else {
            //            条目界面启用检查
            if (CostUpdateHelper.isEnabledUpdate(updateBill.getLong("updatebillid"))) { // 未启用条目更新的处理
                // When isEnabledUpdate returns true for the linked bill, the lists are blanked,
                // prerun and next disabled and the message about the update maximum shown, and
                // loading stops here.
                this.filternull();
                this.getView().setEnable(false, new String[]{"btnprerun", "btnnext"});
                this.getView().showMessage(ResManager.loadKDString("请在T_IM_INVDBPARAM表配置更新最大量。", "UpdateWizardPlugin_11", "macc-cad-formplugin"));
                return;
            }
            // Each list gets a new FilterParameter holding only the id filter, so repeated calls
            // set one condition rather than adding to earlier ones.
            QFilter filter = new QFilter("id", "=", updateBill.getLong("updatebillid"));
            for (String listName : PRE_UPDATE_LIST_SUFFIXES) {
                BillList billList = (BillList) this.getView().getControl("billlistap" + listName);
                FilterParameter parameter = new FilterParameter();
                parameter.getQFilters().add(filter);
                billList.setClientQueryFilterParameter(parameter);
                billList.refreshData();
            }
            logger.info(String.format("加载确认单耗时%s毫秒", (System.currentTimeMillis() - time)));
        }
    }

    /**
     * 显示更新结果
     */
    private void showUpdateResult() {

        long time = System.currentTimeMillis();
        // 先查询该预更新单据下的正式的更新单
        Long updateBillId = (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID);
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        // Same lookup as showPreUpdateResult but on the formal-update lists; an empty link only
        // clears them, with no blanking filter, no button change and no isEnabledUpdate check.
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        if (updateBill == null || CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
            for (String listName : UPDATE_LIST_SUFFIXES) {
                BillList billList = (BillList) this.getView().getControl("billlistap" + listName);
                billList.clearData();
            }
        } else {
            QFilter filter = new QFilter("id", "=", updateBill.getLong("updatebillid"));
            for (String listName : UPDATE_LIST_SUFFIXES) {
                BillList billList = (BillList) this.getView().getControl("billlistap" + listName);
                FilterParameter parameter = new FilterParameter();
                parameter.getQFilters().add(filter);
                billList.setClientQueryFilterParameter(parameter);
                billList.refreshData();
            }
            logger.info(String.format("正式更新加载确认单耗时%s毫秒", (System.currentTimeMillis() - time)));
        }
    }


    /**
     * 判断是否存在需要更新的数据
     */
    private boolean isExistUpdateData() {
        // Re-queries the bill instead of reusing the result list query; returns true only when the
        // row exists and its updatebillid is not empty.
        Long updateBillId = (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID);
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        if (updateBill == null) {
            return false;
        }
        if (CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * 显示导出Excel的界面
     */
    private void showExportExcel() {
        // A missing bill returns silently, while a bill without a linked confirmation bill shows a
        // tip and opens nothing.
        Long updatebillId = (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID);
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updatebillId, "cad_costupdatenew");
        if (updateBill == null) {
            return;
        }
        Long establishedId = updateBill.getLong("updatebillid");
        if (CadEmptyUtils.isEmpty(establishedId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要引出的数据。", "UpdateWizardPlugin_23", "macc-cad-formplugin"));
            return;
        }
        // Opens cad_costupdate_export modally, passing this page id, the setting key, type all and
        // the wizard's costupdateid as updatebillid.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_costupdate_export");
        showParameter.getOpenStyle().setShowType(ShowType.Modal); // 模态窗口
        showParameter.setCustomParam("fileName", ResManager.loadKDString("预更新数据导出", "UpdateWizardPlugin_12", "macc-cad-formplugin")); // 指定文件名
        showParameter.setCustomParam("pageid", this.getView().getPageId());
        showParameter.setCustomParam("type", "all");
        showParameter.setCustomParam("settingkey", this.getView().getFormShowParameter().getSettingKey());
        showParameter.setCustomParam("updatebillid", (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID));
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化更新步骤界面
     */
    private void initUpdateStep() {

        // The step grid is rebuilt between beginInit and endInit, so the eight rows are created
        // and set in one batch; deleting the old rows first keeps a second click from appending
        // another set.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");

        List<String> steps = Arrays.asList(ResManager.loadKDString("标准成本卷算", "UpdateWizardPlugin_13", "macc-cad-formplugin"),
                ResManager.loadKDString("期末成本计算", "UpdateWizardPlugin_14", "macc-cad-formplugin"),
                ResManager.loadKDString("完工产品结算", "UpdateWizardPlugin_15", "macc-cad-formplugin"),
                ResManager.loadKDString("差异计算", "UpdateWizardPlugin_16", "macc-cad-formplugin"),
                ResManager.loadKDString("合法性检查", "UpdateWizardPlugin_17", "macc-cad-formplugin"),
                ResManager.loadKDString("成本更新", "UpdateWizardPlugin_18", "macc-cad-formplugin"),
                ResManager.loadKDString("库存成本更新", "UpdateWizardPlugin_19", "macc-cad-formplugin"),
                ResManager.loadKDString("生产成本更新", "UpdateWizardPlugin_20", "macc-cad-formplugin"));
        // Every row starts as A; modifyStep later moves the C marker down rows 0 to 6 as the
        // percent grows.
        for (String step : steps) {
            int curIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("stepname", step, curIndex);
            this.getModel().setValue("runresult", "A", curIndex);
        }
        this.getModel().endInit();
        IFormView view = this.getView();
        view.updateView("entryentity");
        view.setVisible(false, new String[]{"flexresult"}); // 隐藏更新结果面板
        view.setEnable(false, new String[]{"btncomplate"});
        // The grid is built before the bill is loaded, so a missing bill still leaves a fresh step
        // list, shows a tip and queues no task.
        Long updateBillId = (Long) this.getView().getFormShowParameter().getCustomParam(COSTUPDATEID);
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle("cad_costupdatenew", "srccosttype,targetcosttype,attachtargetcosttype,iscalccurlevel,isquickupdate", filters);
        if (updateBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可更新的数据。", "UpdateWizardPlugin_24", "macc-cad-formplugin"));
            return;
        }
        // 检查逻辑
        String lockErr = null;
        // Collects the ids to lock: the target cost type, each attached target and, when
        // iscalccurlevel is false, the source cost type. The HashSet drops duplicates, so a source
        // equal to the target is locked once.
        Set<Long> tarCostTypeIds = new HashSet<>(1);
        tarCostTypeIds.add(updateBill.getLong("targetcosttype.id"));
        DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
        for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
            tarCostTypeIds.add(attachTargetCostType.getDynamicObject("fbasedataid").getLong("id"));
        }
        if (Boolean.FALSE.equals(updateBill.getBoolean("iscalccurlevel"))) { // 源成本类型是否重算

            tarCostTypeIds.add(updateBill.getLong("srccosttype.id"));
        }

        // Multi-factory cost types lock only the cost types; otherwise checkMuteAndAddLock locks
        // their cost accounts first and then the cost types.
        Boolean isMult = CostTypeHelper.isMultFactoryByCostType(tarCostTypeIds);
        if (Boolean.TRUE.equals(isMult)) {
            lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", tarCostTypeIds);

        } else {
            Set<Long> accountIds = CostTypeHelper.getCostAcctIdSetFromCostType(tarCostTypeIds);
            lockErr = checkMuteAndAddLock(accountIds, tarCostTypeIds);
        }
        // Any lock error stops here, before the bar starts or a task is queued.
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }

        // 开启进度条
        ProgressBar progressBar = (ProgressBar) view.getControl("progress");
        progressBar.start();

        UpdateParam updateParam = new UpdateParam();
        updateParam.setRc(RequestContext.get()); // 设置请求上下文
        updateParam.setPageId(view.getPageId());
        // Quick mode follows the same rule as in initWizard, but IsTrackUpdate here always comes
        // from getUpdateWay, even in quick mode.
        boolean quickUpdateFlag = (boolean) this.getView().getFormShowParameter().getCustomParam("quickUpdateFlag");
        quickUpdateFlag = quickUpdateFlag || updateBill.getBoolean("isquickupdate");
        updateParam.setQuickUpdateFlag(quickUpdateFlag);
        updateParam.setIsPurMat((Boolean) view.getFormShowParameter().getCustomParam("isPurMat"));
        updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
        updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
        updateParam.setSourceBillIds((List<Long>) this.getView().getFormShowParameter().getCustomParam("toUpdatePKs"));
        // item1 carries the track update choice and item2 the config update choice; both are
        // logged and passed into the task parameter.
        Tuple<Boolean, Boolean> updateWay = CostUpdateEstablishedHelper.getUpdateWay(updateBillId);
        logger.info(String.format("更新申请单%s,跟踪号更新=%s,配置号更新=%s", updateBillId, updateWay.item1, updateWay.item2));
        updateParam.setIsTrackUpdate(updateWay.item1);
        updateParam.setIsConfigUpdate(updateWay.item2);
        CostUpdateTask updateTask = new CostUpdateTask(updateParam);

        try {
            // Runs on CostUpdateTask's own pool, and a queuing failure is only logged.
            CostUpdateTask.threadPool.execute(updateTask);
        } catch (Exception ex) {
            logger.error(ex);
        }


    }


    private void openUpdateLog(Long taskId) {

        // Opens the cad_calctaskrecord record for this task read-only in a new main tab, marked as
        // already permitted through setHasRight(true), then closes the wizard.
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("cad_calctaskrecord");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.MainNewTabPage);
        bill.setOpenStyle(style);
        bill.setStatus(OperationStatus.VIEW);
        bill.setPkId(taskId);
        bill.setHasRight(true);
        bill.setCaption(ResManager.loadKDString("更新报告", "UpdateWizardPlugin_21", "macc-cad-formplugin"));
        this.getView().showForm(bill);
        this.getView().close();
    }

    /**
     * 检查互斥并加入互斥锁
     */
    private String checkMuteAndAddLock(Set<Long> accountIds, Set<Long> costTypeIds) {
        // Account locks are taken first, then cost type locks. If the account step reports an
        // error it returns at once with cancelFirstLock still false, so finally releases nothing.
        // If the cost type step reports an error, finally releases the account locks and that
        // error is returned. On success both sets stay held and the second call's result is
        // returned.
        boolean cancelFirstLock = false;
        String lockErr = "";
        try {
            // 校验核算体系的互斥
            lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", accountIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                return lockErr;
            }
            // 校验成本类型的互斥
            lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypeIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                cancelFirstLock = true;// 释放核算体系的锁
            }

        } finally {
            if (cancelFirstLock) {
                CalcMutexHelper.releaseXMutex("update", accountIds);
            }
        }

        return lockErr;
    }
}
