/*
 * Cost types (cad_costtype: type "0" accounting, "1" simulated; usematversion; currency; createorg; ismultfactory) and the
 * cost accounts (cal_bd_costaccount: calcorg, costtype) that account under them.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CostTypeHelper {
    public static DynamicObject getCostType(Long costTypeId, String fields) {
        return QueryServiceHelper.queryOne("cad_costtype", fields, new QFilter("id", "=", costTypeId).toArray());
    }

    /** Whether bills under the cost type carry a material description version. */
    public static boolean isUseMatVersion(long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "usematversion");
        return costType != null && costType.getBoolean("usematversion");
    }

    /** The cost types the view's app may pick: the enabled ones, and in aca only the simulated ones. */
    public static QFilter getCostTypeByAppNum(IFormView view) {
        QFilter filter = new QFilter("enable", "=", true);
        if ("aca".equals(view.getFormShowParameter().getAppId())) {
            filter.and("type", "=", "1");
        }
        return filter;
    }

    /** The cost types the current org sees. */
    public static QFilter getCtrlBaseDataFilter() {
        return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", RequestContext.get().getOrgId());
    }

    /** The accounting orgs of the cost accounts under the cost type. */
    public static List<Long> getOrgByCostType(long costTypeId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "calcorg", costTypeFilter(costTypeId))) {
            orgIds.add(account.getLong("calcorg"));
        }
        return new ArrayList<>(orgIds);
    }

    /** The calculation orgs of the cost type: the accounting orgs of its cost accounts. */
    public static List<Long> getCalcOrgByCostType(long costTypeId) {
        return getOrgByCostType(costTypeId);
    }

    /** The cost accounts under the cost type. */
    public static Set<Long> getCostAccountIds(long costTypeId, String appId) {
        Set<Long> accountIds = new LinkedHashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", costTypeFilter(costTypeId))) {
            accountIds.add(account.getLong("id"));
        }
        return accountIds;
    }

    /** The cost accounts under any of the cost types. */
    public static Set<Long> getCostAcctIdSetFromCostType(Set<Long> costTypeIds) {
        Set<Long> accountIds = new LinkedHashSet<>();
        for (Long costTypeId : costTypeIds) {
            accountIds.addAll(getCostAccountIds(costTypeId, null));
        }
        return accountIds;
    }

    /** Whether any of the cost types accounts over several factories (ismultfactory). */
    public static Boolean isMultFactoryByCostType(Set<Long> costTypeIds) {
        return QueryServiceHelper.exists("cad_costtype", new QFilter[] { new QFilter("id", "in", costTypeIds), new QFilter("ismultfactory", "=", true) });
    }

    /** Sorts the cost types by type, accounting ones first, then by number. */
    public static void sortByType(List<DynamicObject> costTypes) {
        costTypes.sort(Comparator.comparing((DynamicObject c) -> String.valueOf(c.getString("type")))
                .thenComparing(c -> String.valueOf(c.getString("number"))));
    }

    private static QFilter[] costTypeFilter(long costTypeId) {
        return new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("enable", "=", true) };
    }
}
