/*
 * Periods of a cost account: the current one is kept on its period control row
 * (cal_sysctrlentity: costaccount, currentperiod) and read from bd_period (begindate, enddate).
 */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

    /** The cost account's current period, or null when it has none. */
    public static DynamicObject getCurrentPeriod(Long costaccountId) {
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "currentperiod",
                new QFilter("costaccount", "=", costaccountId).toArray());
        if (ctrl == null || ctrl.get("currentperiod") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ctrl.get("currentperiod"), "bd_period");
    }

    /** The period's start and end, or none when the period is not there. */
    public static Date[] getPeriodStartAndEndTime(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        return period == null ? new Date[0] : new Date[] { period.getDate("begindate"), period.getDate("enddate") };
    }
}
