/* Stand-in of the ERP platform that loads these plug-ins: the platform's master data standard service, called by name through
 * the dispatcher, answering from store rows of material group standards (bd_materialgroupstandard: createorg) and groups
 * (bd_materialgroup: standard, createorg). */
package kd.bd.bd.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class IMasterDataStandardService {
    /** The group standards of the entity that the orgs created. */
    public Set<Long> getGroupStandardByOrgs(String entity, List<Long> orgIds, Boolean includeShared) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject standard : EntityStore.load("bd_materialgroupstandard", new QFilter("createorg", "in", orgIds).toArray())) {
            ids.add(standard.getLong("id"));
        }
        return ids;
    }

    /** The groups of the standard that the orgs created, as a filter. */
    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Object standardId, boolean includeShared) {
        return new QFilter("standard", "=", standardId).and("createorg", "in", orgIds);
    }
}
