/*
 * Orgs a user may pick when bringing data in: the orgs of a view type (such as "04", production) that an
 * accounting org accounts for, among those the user may see (OrgHelper). Production orgs are offered
 * where the user also holds the bill's view permission.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {
    private static final String PRODUCTION = "04";
    private static final String VIEW = "47150e89000000ac";

    public static List<Long> getUserHasPermOrgs(Long accountOrgId, String viewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(accountOrgId);
        param.setFromViewType("10");
        param.setToViewType(viewType);
        param.setDirectViewType("toorg");
        List<Long> orgIds = new ArrayList<>(OrgUnitServiceHelper.getBizRelationOrgIds(param));
        orgIds.retainAll(OrgHelper.getUserOrgIds(RequestContext.get().getCurrUserId()));
        return orgIds;
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId, String appId) {
        return getUserHasPermOrgs(accountOrgId, PRODUCTION);
    }

    /** The production orgs the user may see and view the entity's bills of, as options named after the org. */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accountOrgId, String entityId, String appId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, VIEW);
        List<ComboItem> items = new ArrayList<>();
        for (Long orgId : getUserHasPermProOrgsByAccOrg(accountOrgId, entityId, appId)) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId)) {
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", orgId).toArray());
                items.add(new ComboItem(new LocaleString(org == null ? "" : org.getString("name")), orgId.toString()));
            }
        }
        return items;
    }
}
