/* Stand-in of the ERP platform that loads these plug-ins: base data as an org sees it: the rows created by that org. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The rows of base data the org sees. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return EntityStore.query(entity, selectFields, new QFilter[] { new QFilter("createorg", "=", orgId), filter }, null, -1);
    }
}
