/*
 * Auto pricing of self-made resource rates by the actual rate average: each rate of the cost type whose
 * price rule is not the one entered by hand takes the average of the resource's actual rates
 * (cad_actualrate: costaccount, resource, rate) over the cost accounts of the cost type, as quantity for
 * calc basis "001" and as amount otherwise. Rates whose value changes are saved.
 */
package kd.macc.cad.algox.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;

public class ResourceRateAutoService {
    /** The number of rates whose value changed. */
    public static int autoImportRateResource(String appId, Long costTypeId) {
        Set<Long> accountIds = CostTypeHelper.getCostAccountIds(costTypeId, appId);
        QFilter rateFilter = new QFilter("costtype", "=", costTypeId).and("pricerule", "!=", PriceRuleConstants.SELFRES_MANUALLY_ID);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject rate : BusinessDataServiceHelper.load("cad_resourcerate", "resource,calcbasis,qty,amount", rateFilter.toArray())) {
            DynamicObjectCollection actuals = QueryServiceHelper.query("cad_actualrate", "rate", new QFilter[] {
                new QFilter("resource", "=", rate.getLong("resource")), new QFilter("costaccount", "in", accountIds) });
            if (actuals.isEmpty()) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject actual : actuals) {
                sum = sum.add(actual.getBigDecimal("rate"));
            }
            BigDecimal average = sum.divide(BigDecimal.valueOf(actuals.size()), 6, RoundingMode.HALF_UP);
            String field = "001".equals(rate.getString("calcbasis")) ? "qty" : "amount";
            if (rate.getBigDecimal(field).compareTo(average) != 0) {
                rate.set(field, average);
                changed.add(rate);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }
}
