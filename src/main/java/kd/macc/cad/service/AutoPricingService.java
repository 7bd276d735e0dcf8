/*
 * Auto pricing of the simulated price bills (cad_outsourceprice, cad_resourceout), called by name through
 * the dispatcher. Each bill of the cost type whose price rule is not one entered by hand takes the latest
 * audited purchase price (pm_purprice: material, org, price, bizdate, billstatus) of its material among the
 * given orgs, as its price, or on a resource price by its calc basis as quantity ("001") or amount. The result tells the status, the number of bills priced, and the error on failure.
 */
package kd.macc.cad.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;

public class AutoPricingService {
    public Map<String, Object> execute(String entity, List<Long> orgIds, List<Long> accountIds, Long userId, Long costTypeId) {
        Map<String, Object> result = new HashMap<>();
        try {
            QFilter billFilter = new QFilter("costtype", "=", costTypeId)
                    .and("pricerule", "not in", new Long[] { PriceRuleConstants.OUTPRI_MANUALLY_ID, PriceRuleConstants.SELFRES_MANUALLY_ID });
            List<DynamicObject> priced = new ArrayList<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "material,calcbasis,price,qty,amount,modifier", billFilter.toArray())) {
                QFilter priceFilter = new QFilter("material", "=", bill.getLong("material")).and("billstatus", "=", "C");
                if (!orgIds.isEmpty()) {
                    priceFilter.and("org", "in", orgIds);
                }
                DynamicObjectCollection latest = QueryServiceHelper.query("pm_purprice", "price", new QFilter[] { priceFilter }, "bizdate desc", 1);
                if (!latest.isEmpty()) {
                    String calcbasis = bill.getString("calcbasis");
                    bill.set(calcbasis == null ? "price" : "001".equals(calcbasis) ? "qty" : "amount", latest.get(0).getBigDecimal("price"));
                    bill.set("modifier", userId);
                    priced.add(bill);
                }
            }
            SaveServiceHelper.save(priced.toArray(new DynamicObject[0]));
            result.put("status", true);
            result.put("count", priced.size());
        } catch (RuntimeException e) {
            result.put("status", false);
            result.put("errMsg", e.getMessage());
        }
        return result;
    }
}
