/*
 * Standard-calculation records (cad_stdcalcrecord) form a BOM tree through their "parent"
 * record. deleteResultRecordDatas deletes the given records, every record under them in the tree,
 * and the calculation results (cad_stdcalcresult) that belong to any of them. updateRecord closes a
 * calculation task's record (cad_calctaskrecord) with its org, cost account, period and the numbers of
 * rows that succeeded and failed.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StdCalculateHelper {

    public static void deleteResultRecordDatas(Object[] primaryKeys) {
        Set<Object> recordIds = new LinkedHashSet<>(Arrays.asList(primaryKeys));
        List<Object> level = new ArrayList<>(recordIds);
        while (!level.isEmpty()) {
            List<Object> children = new ArrayList<>();
            for (DynamicObject child : QueryServiceHelper.query("cad_stdcalcrecord", "id",
                    new QFilter("parent", "in", level).toArray())) {
                if (recordIds.add(child.get("id"))) {
                    children.add(child.get("id"));
                }
            }
            level = children;
        }
        DeleteServiceHelper.delete("cad_stdcalcresult", new QFilter("record", "in", recordIds).toArray());
        DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter("id", "in", recordIds).toArray());
    }

    public static void updateRecord(Long taskId, Long orgId, Long costAccountId, Long periodId, int[] counts) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            return;
        }
        task.set("org", orgId);
        task.set("costaccount", costAccountId);
        task.set("period", periodId);
        task.set("successcount", counts[0]);
        task.set("failcount", counts[1]);
        SaveServiceHelper.save(new DynamicObject[] { task });
    }
}
