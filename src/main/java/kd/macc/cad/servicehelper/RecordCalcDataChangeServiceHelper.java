/*
 * Records which rows an operation changed (cad_calcdatachange: entity, dataid, opkey, changetime), so that
 * later calculations know what to take up again.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecordCalcDataChangeServiceHelper {
    /** One change row per changed id; the number of rows written. */
    public static int recordCalcChangedData(String entity, List<Object> pks, String opKey) {
        List<DynamicObject> changes = new ArrayList<>(pks.size());
        Date now = new Date();
        for (Object pk : pks) {
            DynamicObject change = BusinessDataServiceHelper.newDynamicObject("cad_calcdatachange");
            change.set("entity", entity);
            change.set("dataid", pk);
            change.set("opkey", opKey);
            change.set("changetime", now);
            changes.add(change);
        }
        return SaveServiceHelper.save(changes.toArray(new DynamicObject[0])).length;
    }
}
