/*
 * Cost types as the price lists offer them: the audited, enabled rows of cad_costtype; mode cost types
 * are those of the simulated kind (type "1"), which the aca app works with.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
