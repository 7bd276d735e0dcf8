/*
 * Orgs a user may pick when bringing data in: the orgs of a view type (such as "04", production) that an
 * accounting org accounts for, among those the user may see (OrgHelper).
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ImportServiceHelper {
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
}
