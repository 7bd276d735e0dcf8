/*
 * Calculation task records (cad_calctaskrecord: costtype, progress, status 0 running, 1 done, 2 failed)
 * that the pages read back.
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskServiceHelper {
    public static void updateProgress(Long costTypeId, Long taskId, int progress, int status) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            return;
        }
        task.set("costtype", costTypeId);
        task.set("progress", progress);
        task.set("status", status);
        SaveServiceHelper.save(new DynamicObject[] { task });
    }
}
