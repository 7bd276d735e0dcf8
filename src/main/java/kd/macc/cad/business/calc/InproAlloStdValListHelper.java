/*
 * Calculates the in-process allocation standard values (cad_inproallocstdval) of an org, cost
 * account and period. The rows last calculated for that combination are replaced: each cost
 * object of the org (cad_costobject) gets one row whose standard value is the sum of the
 * standard-calculation results (cad_stdcalcresult) of the org's record for its material
 * (cad_stdcalcrecord). Cost objects without such a record get no row. Returns the message for
 * the user.
 */
package kd.macc.cad.business.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InproAlloStdValListHelper {

    public static String inproCal(Long org, Long costaccount, Long period, String type) {
        QFilter existing = new QFilter("org", "=", org);
        existing.and("costaccount", "=", costaccount).and("period", "=", period);
        DeleteServiceHelper.delete("cad_inproallocstdval", existing.toArray());

        List<DynamicObject> values = new ArrayList<>();
        int noStdCost = 0;
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,material",
                new QFilter("org", "=", org).toArray())) {
            QFilter recordFilter = new QFilter("org", "=", org);
            recordFilter.and("material", "=", costObject.get("material"));
            List<Object> records = new ArrayList<>();
            QueryServiceHelper.query("cad_stdcalcrecord", "id", recordFilter.toArray()).forEach(r -> records.add(r.get("id")));
            if (records.isEmpty()) {
                noStdCost++;
                continue;
            }
            BigDecimal stdValue = BigDecimal.ZERO;
            for (DynamicObject result : QueryServiceHelper.query("cad_stdcalcresult", "amount",
                    new QFilter("record", "in", records).toArray())) {
                stdValue = stdValue.add(result.getBigDecimal("amount"));
            }
            DynamicObject value = BusinessDataServiceHelper.newDynamicObject("cad_inproallocstdval");
            value.set("org", org);
            value.set("costaccount", costaccount);
            value.set("period", period);
            value.set("costobject", costObject.get("id"));
            value.set("material", costObject.get("material"));
            value.set("type", type);
            value.set("stdvalue", stdValue);
            values.add(value);
        }
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        return String.format(ResManager.loadKDString("在产品分配标准值计算完成：生成%1$s条，%2$s个成本核算对象没有标准成本。",
                "InproAlloStdValListHelper_0", "macc-cad-business"), values.size(), noStdCost);
    }
}
