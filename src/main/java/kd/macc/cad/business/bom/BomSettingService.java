/*
 * Changes to cost BOM settings (cad_bomsetting) made in bulk.
 */
package kd.macc.cad.business.bom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BomSettingService {
    /** Sets the material calc property (matcalcprop) of the settings. */
    public static void updateMatCalcProp(List<Long> bomSettingIds, String matCalcProp) {
        DynamicObject[] settings = BusinessDataServiceHelper.load("cad_bomsetting", "matcalcprop", new QFilter("id", "in", bomSettingIds).toArray());
        for (DynamicObject setting : settings) {
            setting.set("matcalcprop", matCalcProp);
        }
        SaveServiceHelper.save(settings);
    }
}
