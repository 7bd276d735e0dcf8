/*
 * Reads the current accounting period of an org's cost account from its period control row
 * (cal_sysctrlentity: org, costaccount, currentperiod); null when the account has none.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcRptHelper {

    public static Long getCurrPeriod(Long org, Long costaccount) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costaccount);
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "currentperiod", filter.toArray());
        return ctrl == null || ctrl.get("currentperiod") == null ? null : ctrl.getLong("currentperiod");
    }
}
