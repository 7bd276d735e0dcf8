/*
 * Narrows the F7 lookup lists of the auto-execution rule bill and fills in the cost type when a
 * new bill is created. Initialization registers one before-select listener on each of six
 * base-data fields. Each listener appends QFilters to the lookup list's existing filters, so the
 * list opens already restricted. Three lookups depend on other values: source manufacturing org on
 * the same row's source org, material group standard on the header cost type, and material group
 * on both. If that value is missing, the listener shows a tip and cancels the lookup. After new
 * data is created, the cost type is copied from the parent view's page cache.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自动执行规则表单插件
 */
public class AutoExecRuleSettingEditPlugin extends AbstractBillPlugIn {

	@Override
	public void initialize() {
		super.initialize();

		// Listeners are attached during initialization so they already exist when the user first
		// opens any of these lookups.
		addListener();
	}

	protected void addListener() {
		BasedataEdit costType = (BasedataEdit) getControl("costtype");
        costType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
			DynamicObject[] costTypes = ElementRelationHelper.getModeCostTypes();
			Set<Object> costs = ElementRelationHelper.getCostTypeIds(costTypes);
			// Cost types come from ElementRelationHelper, and the lookup offers only their ids.
			if (!CadEmptyUtils.isEmpty(costs)) {
				filters.add(new QFilter("id", "in", costs));
			} else {
				// 没有可选的成本类型时不显示数据
				filters.add(new QFilter("id", "=", -1L));
			}
            // The filters are added to the list's current filter list, so any filters already on
            // it stay in force.
            filterParameter.getQFilters().addAll(filters);
        });

		BasedataEdit autoExecOrg = (BasedataEdit) getControl("autoexecorg");
        autoExecOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // The same permitted accounting-org list, looked up by the current user's id, also
            // limits the source org lookup below.
            List<Long> accountOrg = OrgHelper.getHasPermAccountOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()));
            QFilter orgFilter= new QFilter("id", "in", accountOrg);
            filterParameter.getQFilters().add(orgFilter);
        });

		BasedataEdit sourceOrg = (BasedataEdit) getControl("sourceorg");
        sourceOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
			// 只显示用户有权限的核算组织
			List<Long> accountOrg = OrgHelper.getHasPermAccountOrgIds(Long.valueOf(RequestContext.get().getCurrUserId()));
            QFilter orgFilter= new QFilter("id", "in", accountOrg);
            filterParameter.getQFilters().add(orgFilter);
        });

		BasedataEdit sourceManuOrg = (BasedataEdit) getControl("sourcemanuorg");
		sourceManuOrg.addBeforeF7SelectListener(evt -> {
            // The row index makes the lookup read the source org from the entry row being edited,
            // not from another row.
            int row= evt.getRow();
            // 获取来源核算组织
            DynamicObject srcOrg = (DynamicObject) this.getModel().getValue("sourceorg", row);
            if(srcOrg == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择来源核算组织。", "AutoExecRuleSettingEditPlugin_0", "macc-cad-formplugin",
						new Object[0]));
                // Cancelling the event stops the lookup list from opening until the source org is
                // chosen.
                evt.setCancel(true);
                return;
            }

            // Candidates come from ImportServiceHelper, called with the row's source org id and
            // the fixed code "04".
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermOrgs(srcOrg.getLong("id"), "04");
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> filters = listFilterParameter.getQFilters();
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });

		BasedataEdit matgroupStd = (BasedataEdit) getControl("matgroupstd");
		matgroupStd.addBeforeF7SelectListener(evt -> {
			// Cost type is a header field, so it is read without a row index.
			DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写“成本类型”。", "AutoExecRuleSettingEditPlugin_1", "macc-cad-formplugin",
						new Object[0]));
				evt.setCancel(true);
				return;
			}

			List<Long> createOrgIds = new ArrayList<>(1);
			// The org that created the cost type is the only org passed to the master data
			// standard service, and the returned id set becomes the filter.
			createOrgIds.add(costtype.getLong("createorg.id"));
			@SuppressWarnings("unchecked")
			Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
			QFilter idFilter = new QFilter("id", "in", ids);
			ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(idFilter);
		});

		BasedataEdit matgroup = (BasedataEdit) getControl("matgroup");
		matgroup.addBeforeF7SelectListener(evt -> {
			int row = evt.getRow();
			DynamicObject costtype = (DynamicObject)this.getModel().getValue("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写“成本类型”。", "AutoExecRuleSettingEditPlugin_1", "macc-cad-formplugin",
						new Object[0]));
				evt.setCancel(true);
				return;
			}
			// Unlike cost type, the classification standard is read from the row being edited, so
			// each row can use its own standard.
			DynamicObject matgroupstd = (DynamicObject)this.getModel().getValue("matgroupstd", row);
			if (matgroupstd == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写“物料分类标准”。", "AutoExecRuleSettingEditPlugin_2", "macc-cad-formplugin",
						new Object[0]));
				evt.setCancel(true);
				return;
			} else {
				List<Long> createOrgIds = new ArrayList<>(1);
				createOrgIds.add(costtype.getLong("createorg.id"));
				// For this call the service returns a ready-made QFilter rather than an id set,
				// and it is added directly.
				QFilter matGroupFilter = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, matgroupstd.getPkValue(), true});
				ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				qFilters.add(matGroupFilter);

				// 排除分录中已选择的物料分类
				List<Long> selectedMatGroups = new ArrayList<>();
				// Every entry row is scanned, including the row being edited, so a group already
				// on any row cannot be picked again. For example, rows holding groups 10 and 20
				// plus one empty row give the filter id not in (10, 20).
				DynamicObjectCollection matinfos = this.getModel().getEntryEntity("entryentity");
				for (int index= 0; index < matinfos.size(); index++) {
					DynamicObject rowobject = matinfos.get(index);
					DynamicObject matitem = (DynamicObject)rowobject.get("matgroup");
					if (matitem != null) {
						selectedMatGroups.add(matitem.getLong("id"));
					}
				}
				qFilters.add(new QFilter("id", "not in", selectedMatGroups));
				// The use orgs and the chosen standard are also handed to the lookup list as
				// custom parameters, beside the filters.
				Map<String,Object> params = new HashMap<>(2);
				params.put("useOrgs", createOrgIds);
				listShowParameter.setCustomParams(params);
				listShowParameter.setCustomParam("groupStandard", matgroupstd.getPkValue());
				listShowParameter.setF7ClickByFilter(false);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// With no parent view, as when the bill is opened on its own, cost type keeps its default
		// value.
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			String costType = parentView.getPageCache().get("costtype");
			this.getModel().setValue("costtype", costType);
		}
	}
}
