/*
 * Cost accounts (cal_bd_costaccount: calcorg): an account runs several factories when its
 * accounting org does.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calcorg", new QFilter("id", "=", costAccountId).toArray());
        return account != null && OrgHelper.isOrgEnableMultiFactory(account.getLong("calcorg"));
    }
}
