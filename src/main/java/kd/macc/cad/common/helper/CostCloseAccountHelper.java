/*
 * Closed accounts: a row of cal_closeaccount (org, manuorg, costaccount, period) closes that
 * manufacturing org's cost account for the period.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostCloseAccountHelper {
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId).and("manuorg", "=", manuOrgId).and("costaccount", "=", costAccountId)
                .and("period", "=", periodId);
        return QueryServiceHelper.exists("cal_closeaccount", filter.toArray());
    }
}
