/*
 * Background parameters of cost accounting: rows of cad_bgparam, a key with its value.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadBgParamUtils {
    /** The value set for the key, or the default when none is set. */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter("key", "=", key).toArray());
        return param == null || param.getString("value") == null ? defaultValue : param.getString("value");
    }
}
