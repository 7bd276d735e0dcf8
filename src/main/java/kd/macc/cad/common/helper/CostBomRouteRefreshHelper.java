/*
 * Refresh of cost BOM settings from the cost BOMs (cad_costbom: org, manuorg, material, number, version
 * date). A setting (cad_bomsetting: costtype, org, material, bom, matcalcprop, status, enable) points at
 * the latest cost BOM of its material in the accounting org, and of the production org when one is given.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostBomRouteRefreshHelper {
    /** The materials of the entity's rows in the accounting org; a non-empty material tag (ids joined by commas) narrows them. */
    public static Set<Long> getMaterialIds(Long calOrgId, String materialTag, String entity) {
        QFilter filter = new QFilter("org", "=", calOrgId);
        if (materialTag != null && !materialTag.isBlank()) {
            filter.and("material", "in", Arrays.stream(materialTag.split(",")).map(s -> Long.valueOf(s.trim())).toList());
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "material", filter.toArray())) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    /**
     * Points each material's setting under the cost type at its latest cost BOM; a material without a
     * setting gets one when new materials are refreshed, and the material's calc property is taken over
     * when asked. The number of settings written.
     */
    public static int refreshBom(Long calOrgId, Long manuOrgId, Long costTypeId, Set<Long> materialIds, Boolean isRefreshNewMat, Boolean refreshMatAttr) {
        List<DynamicObject> refreshed = new ArrayList<>();
        for (Long materialId : materialIds) {
            QFilter bomFilter = new QFilter("org", "=", calOrgId).and("material", "=", materialId);
            if (manuOrgId != null) {
                bomFilter.and("manuorg", "=", manuOrgId);
            }
            DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "id", bomFilter.toArray(), "versiondate desc", 1);
            if (boms.isEmpty()) {
                continue;
            }
            DynamicObject[] found = BusinessDataServiceHelper.load("cad_bomsetting", "bom,matcalcprop",
                    new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("material", "=", materialId) });
            DynamicObject setting = found.length > 0 ? found[0] : null;
            if (setting == null && Boolean.TRUE.equals(isRefreshNewMat)) {
                setting = BusinessDataServiceHelper.newDynamicObject("cad_bomsetting");
                setting.set("costtype", costTypeId);
                setting.set("org", calOrgId);
                setting.set("material", materialId);
                setting.set("status", "A");
                setting.set("enable", true);
            }
            if (setting == null) {
                continue;
            }
            setting.set("bom", boms.get(0).getLong("id"));
            if (Boolean.TRUE.equals(refreshMatAttr)) {
                DynamicObject material = QueryServiceHelper.queryOne("bd_material", "matcalcprop", new QFilter("id", "=", materialId).toArray());
                setting.set("matcalcprop", material == null ? null : material.get("matcalcprop"));
            }
            refreshed.add(setting);
        }
        SaveServiceHelper.save(refreshed.toArray(new DynamicObject[0]));
        return refreshed.size();
    }
}
