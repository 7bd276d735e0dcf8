/*
 * Long tasks behind a progress dialog: the dialog (cad_progress) opens on the page with the task's
 * progress id and title and calls the page back when it closes, while the task runs on a worker
 * thread. A task's error is kept under its progress id in cad_taskprogress, where the dialog reads
 * it.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ProgressHelper {
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("ProgressHelper", 4);

    public static void excute(IFormView view, String progressId, String title, Runnable task, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_progress");
        parameter.setCaption(title);
        parameter.setCustomParam("progressId", progressId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
        POOL.execute(task);
    }

    public static void showError(String progressId, String error) {
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject("cad_taskprogress");
        progress.set("progressid", progressId);
        progress.set("error", error);
        SaveServiceHelper.save(new DynamicObject[]{progress});
    }
}
