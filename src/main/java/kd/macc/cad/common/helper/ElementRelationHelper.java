/*
 * Cost types as the price lists offer them: the audited, enabled rows of cad_costtype; mode cost types
 * are those of the simulated kind (type "1"), which the aca app works with.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ElementRelationHelper {
    public static DynamicObject[] getCostTypes() {
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type", usable().toArray(), "number");
    }

    public static DynamicObject[] getModeCostTypes() {
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type", usable().and("type", "=", "1").toArray(), "number");
    }

    private static QFilter usable() {
        return new QFilter("status", "=", "C").and("enable", "=", true);
    }

    public static Set<Object> getCostTypeIds(DynamicObject[] costTypes) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject costType : costTypes) {
            ids.add(costType.getPkValue());
        }
        return ids;
    }

    /** The materials the cost type's org sees, with the extra filter when given; none for no cost type. */
    public static List<QFilter> getMatFiltersBy(DynamicObject costType, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        if (costType != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_material", costType.getLong("createorg")));
        }
        if (extra != null) {
            filters.add(extra);
        }
        return filters;
    }
}
