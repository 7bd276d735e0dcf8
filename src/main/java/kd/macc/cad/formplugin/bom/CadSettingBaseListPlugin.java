/*
 * Base of the cost setting lists (cost BOM settings and the like): the cost type filter and its cached
 * choice of the route rule list, the new, delete, submit and audit buttons kept to simulated cost types
 * (the page cache's "EntityName" names the list in the tip), and the business control column
 * (bizctrl) filled per shown row from the material's self-made and purchased flags.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.formplugin.price.PriceCommon;

public class CadSettingBaseListPlugin extends RouteRuleSettingList {
    private static final List<String> TYPE_CHECKED = List.of("TBLNEW", "TBLDEL", "TBLSUBMIT", "TBLUNSUBMIT", "TBLCHECK", "TBLUNAUDIT");

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (TYPE_CHECKED.contains(evt.getItemKey().toUpperCase())) {
            PriceCommon.checkType(getView(), evt, getPageCache().get("costtype"), getPageCache().get("EntityName"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        Map<Object, String> bizCtrl = getBizCtrl(rows, "id,material.enableproduct enableproduct,material.enablepur enablepur",
                getView().getFormShowParameter().getFormId());
        for (int i = 0; i < rows.size(); i++) {
            String text = bizCtrl.get(String.valueOf(rows.get(i).getPrimaryKeyValue()));
            if (text != null) {
                billList.setCellFieldValue("bizctrl", i, text);
            }
        }
    }

    /** The business control text of each row by id: self-made and/or purchased, as its material allows. */
    protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        Map<Object, String> bizCtrl = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter("id", "in", ids).toArray())) {
            bizCtrl.put(row.getString("id"), BomRouterHelper.getMatBizCtrl(row));
        }
        return bizCtrl;
    }
}
