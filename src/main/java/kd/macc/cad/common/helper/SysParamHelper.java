/*
 * System parameters of an accounting org's cost account in an app (cad_sysparam: org, costaccount,
 * appnum, mergebill). Allocation bills are merged over expense items unless a parameter row says
 * otherwise.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {
    public static boolean isMergeBill(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId).and("appnum", "=", appNum);
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "mergebill", filter.toArray());
        return param == null || param.getBoolean("mergebill");
    }
}
