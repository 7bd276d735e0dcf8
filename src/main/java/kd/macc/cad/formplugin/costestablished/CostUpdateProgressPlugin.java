/*
 * Progress dialog that starts a cost update, or its validity check, in the background and then
 * polls the page cache to report status. afterCreateNewData starts the bar and calls
 * startCostUpdate. That method stores opMode, the task id, "startprogress" and "progress" in the
 * cache and hands an UpdateParam, carrying this page's id and request context, to a thread pool.
 * On each tick, onProgress checks "tip_fail" first, then "startprogress", then "progress". On
 * failure, or when "startprogress" is "false", it returns the outcome to the parent view and
 * closes. In check mode, reaching 100 opens the task record instead.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 成本更新进度条插件
 */
public class CostUpdateProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private Log logger = LogFactory.getLog(this.getClass().getName());
    /**
     * A static pool with one thread, so validity checks started from any page instance run one
     * after another.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ProgressCostUpdate", 1);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int progress = 0;

        // Failure is checked before anything else, so an error is reported to the parent even if a
        // progress value was also written.
        String err = getPageCache().get("tip_fail");
        if (!CadEmptyUtils.isEmpty(err)) {
            Map<String, String> result = new HashMap<String, String>(2);
            result.put("tip_fail", err);
            result.put("taskid", getPageCache().get("taskid"));
            this.getView().returnDataToParent(result);
            this.getView().close();
            return;
        }

        String startProgress = getPageCache().get("startprogress");
        // Until startCostUpdate has stored "startprogress", the bar stays at 0.
        if (CadEmptyUtils.isEmpty(startProgress)) {
            progressEvent.setProgress(0);
            return;
        }

        // A "false" value, written outside this class, is reported to the parent as successful
        // completion.
        if ("false".equals(startProgress)) {
            Map<String, String> result = new HashMap<String, String>(2);
            result.put("startprogress", "successful");
            result.put("taskid", getPageCache().get("taskid"));
            this.getView().returnDataToParent(result);
            this.getView().close();
            return;
        }

        String cacheProgress = getPageCache().get("progress");
        if (!CadEmptyUtils.isEmpty(cacheProgress)) {
            Label percent = (Label) this.getControl("percent");
            percent.setText(cacheProgress + "%");
            progress = Integer.parseInt(cacheProgress);
        }
        // In check mode ("1"), reaching 100 closes this dialog and opens the task's
        // cad_calctaskrecord in view mode; if no task id is cached, id 0 is used.
        if (progress >= 100 && "1".equals(getPageCache().get("checkMode"))) {
            this.getView().close();
            Long taskId = (getPageCache().get("taskid") != null) ? Long.parseLong(getPageCache().get("taskid")) : 0L;
            // 以查看状态打开检查任务记录
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("cad_calctaskrecord");
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.MainNewTabPage);
            bill.setOpenStyle(style);
            bill.setStatus(OperationStatus.VIEW);
            bill.setPkId(taskId);
            bill.setHasRight(true);
            bill.setCaption(ResManager.loadKDString("更新合法性检查", "CostUpdateProgressPlugin_3", "macc-cad-formplugin"));
            this.getView().showForm(bill);
        }

        // The bar is held at 99 even when the cache reports 100 or more, so completion is
        // signalled only through the paths above.
        if (progress >= 100) {
            progress = 99; // 进度条最多显示到99
        }
        progressEvent.setProgress(progress);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.start(); // 开始
        startCostUpdate(view);
    }

    private void startCostUpdate(IFormView view) {
        // The "params" custom parameter arrives as a char array, so it is turned into a String
        // before JSON deserialization.
        String params = String.valueOf((char[]) view.getFormShowParameter().getCustomParam("params"));
        UpdateParam updateParam = (UpdateParam) SerializationUtils.fromJsonString(params, UpdateParam.class);
        // The current request context and page id travel with the parameter; CostUpdateCheck
        // restores the context on its worker thread.
        updateParam.setRc(RequestContext.get());
        updateParam.setPageId(view.getPageId());
        String opMode = updateParam.getOpMode();
        // opMode is cached so onProgress can tell check mode ("1") from an actual update.
        this.getPageCache().put("checkMode", opMode);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString("进行中...", "CostUpdateProgressPlugin_4", "macc-cad-formplugin"));
        // Seeding "startprogress" and "progress" before launching means the next tick shows 0%
        // rather than the idle branch.
        view.getPageCache().put("startprogress", "true");
        view.getPageCache().put("progress", "0");
        String pageId = view.getPageId();
        logger.info("启动成本更新前，" + pageId);
        if ("1".equals(opMode)) {
            // The task id is cached only in check mode; in update mode onProgress returns whatever
            // "taskid" the cache holds.
            this.getPageCache().put("taskid", updateParam.getTaskId().toString());
            //成本更新合法性检查
            CostUpdateCheck costUpdateCheck = new CostUpdateCheck(updateParam);
            threadPool.execute(costUpdateCheck);
        } else {
            FormShowParameter showParameter = view.getFormShowParameter();
            // Only the first bill is inspected for tracking, but the whole list is passed to the
            // task; an empty list throws here.
            List<Long> updateBillIds = (List<Long>) showParameter.getCustomParam("updateBillIds");
            updateParam.setUpdatBillIds(updateBillIds);
            //执行成本更新
            Long updateBillId = updateBillIds.get(0);
            // 检查成本更新申请单里是否设置了跟踪号或物料配置属性
            Boolean isTrackUpdate = getIsTrackUpdate(updateBillId);
            logger.info(String.format("更新申请单%s,跟踪号更新=%s", updateBillId, isTrackUpdate));
            updateParam.setIsTrackUpdate(isTrackUpdate);

            // The work-in-process opening cost is processed synchronously on this thread, before
            // the task is queued, and only when the first bill has no tracking number or
            // configured code.
            if (Boolean.FALSE.equals(isTrackUpdate)) {
                // 处理半成品期初成本
                CostUpdateEstablishedHelper.doWipCalc(updateBillId, false);
            }
            // If submitting the task fails, the error is stored in "tip_fail" and saved at once so
            // polling can report it, then rethrown as KDBizException.
            try {
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                CostUpdateTask.threadPool.execute(updateTask);
            } catch (Exception e) {
                logger.error(e);
                view.getPageCache().put("tip_fail", String
                        .format(ResManager.loadKDString("成本更新出错，详情：%s", "CostUpdateProgressPlugin_2", "macc-cad-formplugin"), e.getMessage()));
                view.getPageCache().saveChanges();
                throw new KDBizException(e.getMessage());
            }

        }
    }

    /**
     * True when the bill has at least one entry row with a tracking number or configured code
     * greater than 0.
     */
    private Boolean getIsTrackUpdate(Long updateBillId) {
        QFilter configFilter = new QFilter("entryentity.tracknumber", ">", 0L);
        configFilter.or(new QFilter("entryentity.configuredcode", ">", 0L));
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", updateBillId), configFilter};
        return QueryServiceHelper.exists("cad_costupdatenew", filters);
    }

}
