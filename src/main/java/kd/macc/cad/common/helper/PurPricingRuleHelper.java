/*
 * Purchase pricing of resources. A cost type's purchase pricing rule (cad_purpricingrule_res: costtype,
 * element, subelement, calcbasis, resourceunit, and res_mat, res_matversion, res_auxpty naming the
 * resource fields that hold the material, its version and aux property) says what the price of a
 * material's resource is booked as. The price is the latest audited purchase price (pm_purprice:
 * material, matversion, auxpty, org, price, bizdate, billno, billstatus) of the material in the cost
 * type's orgs. Materials are keyed as master id, version and aux property joined by a separator.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.PurPriceParamDto;

public class PurPricingRuleHelper {
    /** Whether the cost type has a rule with an element and sub-element; the rule's settings go into the param. */
    public static boolean checkData(PurPriceParamDto param) {
        DynamicObject rule = getSinglePurPricingRule(param);
        if (rule == null || rule.getLong("element") == 0L || rule.getLong("subelement") == 0L) {
            param.getView().showTipNotification(ResManager.loadKDString("请先设置采购取价规则的成本要素和子要素。", "PurPricingRuleHelper_0", "macc-cad-common"));
            return false;
        }
        param.setElementId(rule.getLong("element"));
        param.setSubelementId(rule.getLong("subelement"));
        param.setCalcbasis(rule.getString("calcbasis"));
        param.setResourceUnit(rule.getLong("resourceunit"));
        return true;
    }

    public static DynamicObject getSinglePurPricingRule(PurPriceParamDto param) {
        return QueryServiceHelper.queryOne(param.getEntity(), "id,element,subelement,calcbasis,resourceunit,res_mat,res_matversion,res_auxpty",
                new QFilter("costtype", "=", param.getCostTypeId()).toArray());
    }

    public static Long getCostTypeCurrency(Long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "currency");
        return costType == null ? 0L : costType.getLong("currency");
    }

    /** The latest audited purchase price of each material key in the cost type's orgs, with its bill number as data source. */
    public static Map<String, PurPriceParamDto> getMatPriceMap(PurPriceParamDto param, String split) {
        List<Long> orgIds = CostTypeHelper.getOrgByCostType(param.getCostTypeId());
        QFilter filter = new QFilter("billstatus", "=", "C").and("org", "in", orgIds);
        Map<String, PurPriceParamDto> prices = new HashMap<>();
        for (DynamicObject price : QueryServiceHelper.query("pm_purprice", "material.masterid material,matversion,auxpty,price,bizdate,billno",
                filter.toArray(), "bizdate desc")) {
            String key = price.getLong("material") + split + price.getLong("matversion") + split + price.getLong("auxpty");
            if (!prices.containsKey(key)) {
                PurPriceParamDto matPrice = new PurPriceParamDto();
                matPrice.setCurrMatPrice(price.getBigDecimal("price"));
                matPrice.setCurrDataSrc(price.getString("billno"));
                prices.put(key, matPrice);
            }
        }
        return prices;
    }

    /** The material ids of the keys. */
    public static Set<Long> splitMatIds(Map<String, PurPriceParamDto> matWithPriceMap, String split) {
        Set<Long> matIds = new HashSet<>();
        for (String key : matWithPriceMap.keySet()) {
            matIds.add(Long.valueOf(key.split(split)[0]));
        }
        return matIds;
    }
}
