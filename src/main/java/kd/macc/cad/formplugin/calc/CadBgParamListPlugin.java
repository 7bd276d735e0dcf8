/*
 * Repairs cost objects from a list toolbar action. After the user confirms, it loads cost objects
 * that have a production bill and a configured code or track number, in batches of 2000. For each
 * one it resolves the inventory org of its manufacturing org and builds a
 * "material@probill@invorg" key. Two passes then use these keys to find materials whose inventory
 * info in that org matches a fixed manufacturing-strategy filter. Matching rows get
 * ftracknumberid, in one pass, or fconfiguredcodeid, in the other, set to 0 in t_cad_costobject
 * through direct SQL on the "cal" route, with one shared modify time.
 */
package kd.macc.cad.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadBgParamListPlugin extends AbstractListPlugin {
	private final static Log logger = LogFactory.getLog(CadBgParamListPlugin.class);

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Only this item key triggers the confirmation, and its callback id is what
		// confirmCallBack checks for.
		if (evt.getItemKey().equals("costobjecttrack")) {
			this.getView().showConfirm(
					ResManager.loadKDString("确认修复成本核算对象上的跟踪号，配置号，是否继续？", "CadBgParamListPlugin_0",
							"macc-cad-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("costobjecttrack_confirm", this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("costobjecttrack_confirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				// The two filters are ANDed, so a row needs probill > 0 and either configuredcode
				// > 0 or tracknumber > 0.
				QFilter qfn = new QFilter("probill", ">", 0L);
				QFilter qf = new QFilter("configuredcode", ">", 0L);
				qf.or(new QFilter("tracknumber", ">", 0L));
				DynamicObjectCollection dsColl = QueryServiceHelper.query("cad_costobject",
						"id,probill,manuorg,material", new QFilter[] { qfn, qf });
				// Each 2000-row partition is resolved and updated on its own, which keeps every IN
				// list and inventory query bounded by the batch size.
				List<List<DynamicObject>> lists = Lists.partition(dsColl, 2000);
				// Created once, so every update across all batches writes the same fmodifytime.
				Date updateDate = new Date();
				for (List<DynamicObject> listtmp : lists) {
					Set<String> sbentryToTrackStSets = Sets.newHashSetWithExpectedSize(10);
					List<DynamicObject> list = new ArrayList<>(10);
					// This cache is per batch, so a manufacturing org is resolved at most once
					// within each batch.
					Map<Long, Long> manuorgToStMap = Maps.newHashMapWithExpectedSize(10);
					for (DynamicObject costobjectDyn : listtmp) {
						Long material = costobjectDyn.getLong("material");
						Long bizId = costobjectDyn.getLong("probill");
						Long manuorgId = costobjectDyn.getLong("manuorg");
						// A cost object is left out of both passes when CadEmptyUtils treats its
						// material, probill or manuorg as empty.
						if (CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(bizId)
								|| CadEmptyUtils.isEmpty(manuorgId)) {
							continue;
						}
						Long stOrgId = manuorgToStMap.get(manuorgId);
						if (stOrgId == null) {
							stOrgId = getInvOrgIdByProduce(manuorgId);
							// A 0 result is cached too, so an org with no inventory relation is
							// not looked up again in this batch.
							manuorgToStMap.put(manuorgId, stOrgId);
						}
						if (CadEmptyUtils.isEmpty(stOrgId)) {
							continue;
						}
						// For example, material 11, probill 22 and inventory org 33 give
						// "11@22@33".
						sbentryToTrackStSets.add(String.format("%s@%s@%s", material, bizId, stOrgId));
						list.add(costobjectDyn);
					}
					// Both passes get the same rows and keys and run independently, so a cost
					// object can have one column cleared, both, or neither.
					setBillEnableTracknumber(list, sbentryToTrackStSets, updateDate);
					setBillEnableConfigcode(list, sbentryToTrackStSets, updateDate);
				}
				this.getView()
						.showMessage(ResManager.loadKDString("修复完成", "CadBgParamListPlugin_1", "macc-cad-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Gets related org ids from view type "04" to "05" in the "toorg" direction, including the org
	 * itself. If the list holds the manufacturing org, that org is returned; otherwise the first
	 * id is returned, and 0 if there are none. For example, 100 with [200, 100] gives 100, with
	 * [200, 300] gives 200, and with [] gives 0.
	 */
	public Long getInvOrgIdByProduce(Long manuOrgId) {
		Long stOrgId = 0L;
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(manuOrgId);
		param.setFromViewType("04");
		param.setToViewType("05");
		param.setDirectViewType("toorg");
		param.setIncludeSelf(true);
		List<Long> invList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
		if (!CadEmptyUtils.isEmpty(invList)) {
			if (Sets.newHashSet(invList).contains(manuOrgId)) {
				stOrgId = manuOrgId;
			} else {
				stOrgId = invList.get(0);
			}
		}
		return stOrgId;
	}

	private static void setBillEnableTracknumber(final List<DynamicObject> bills, final Set<String> sbentryToTrackStSets,
			final Date updateDate) {

		if (sbentryToTrackStSets.isEmpty()) {
			return;
		}

		Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
		Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);
		for (String sbentryToTrackSt : sbentryToTrackStSets) {
			// From "11@22@33", the key "11@33" collects probill 22, and org 33 collects material
			// 11.
			String[] arr = sbentryToTrackSt.split("@");
			if (arr.length >= 3) {
				matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2]), t -> new ArrayList<>())
						.add(Long.valueOf(arr[1]));
				stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), t -> new HashSet<>(10)).add(Long.valueOf(arr[0]));
			}
		}

		Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
			// One base-data query per inventory org, limited to that org's materials; each hit is
			// recorded as "material@org" to match the keys built above.
			QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1297144009797647360L);
			filter.and("masterid", "in", stentry.getValue());
			DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
					stentry.getKey(), filter, "createorg,masterid material");
			for (DynamicObject dyn : stockMaterialInfos) {
				Long material = dyn.getLong("material");
				if (CadEmptyUtils.isEmpty(material)) {
					continue;
				}
				String key = String.format("%s@%s", material, stentry.getKey());
				srcBillEntryKeys.add(key);
			}
		}

		Set<String> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()) {
			// A matched material@org key contributes a material@probill pair for every probill id
			// collected under it.
			if (srcBillEntryKeys.contains(entry.getKey())) {
				String material = entry.getKey().split("@")[0];
				entry.getValue().forEach(bizId -> needClearEntryIds.add(material + "@" + bizId));
			}
		}

		Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
		// Material@probill pairs are mapped back to cost-object ids only within this batch's rows.
		for (DynamicObject bill : bills) {
			long srcBillEntryId = bill.getLong("probill");
			if (needClearEntryIds.contains(bill.getLong("material") + "@" + srcBillEntryId)) {
				idSet.add(bill.getLong("id"));
			}
		}

		logger.info("costobject tracknumber idSet:{}", idSet);

		// The update runs only when something matched.
		if (idSet.size() > 0) {
			final String updateSql = "UPDATE t_cad_costobject SET ftracknumberid=0,fmodifytime=? WHERE FID IN ("
					+ StringUtils.join(idSet.toArray(), ",") + ")";
			Object[] params = { new SqlParameter(":fmodifytime", Types.DATE, updateDate) };
			logger.info(updateSql);
			DB.execute(new DBRoute("cal"), updateSql, params);
		}
	}

	/**
	 * Same steps as setBillEnableTracknumber, but with a different strategy filter id, and it
	 * clears fconfiguredcodeid instead.
	 */
	private static void setBillEnableConfigcode(final List<DynamicObject> bills,
			final Set<String> sbentryToTrackStSets, final Date updateDate) {

		if (sbentryToTrackStSets.isEmpty()) {
			return;
		}

		Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
		Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);
		for (String sbentryToTrackSt : sbentryToTrackStSets) {
			String[] arr = sbentryToTrackSt.split("@");
			if (arr.length >= 3) {
				matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2]), t -> new ArrayList<>())
						.add(Long.valueOf(arr[1]));
				stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), t -> new HashSet<>(10)).add(Long.valueOf(arr[0]));
			}
		}

		Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
			QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1721649779361985536L);
			filter.and("masterid", "in", stentry.getValue());
			DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
					stentry.getKey(), filter, "createorg,masterid material");
			for (DynamicObject dyn : stockMaterialInfos) {
				Long material = dyn.getLong("material");
				if (CadEmptyUtils.isEmpty(material)) {
					continue;
				}
				String key = String.format("%s@%s", material, stentry.getKey());
				srcBillEntryKeys.add(key);
			}
		}

		Set<String> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()) {
			if (srcBillEntryKeys.contains(entry.getKey())) {
				String material = entry.getKey().split("@")[0];
				entry.getValue().forEach(bizId -> needClearEntryIds.add(material + "@" + bizId));
			}
		}

		Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject bill : bills) {
			long srcBillEntryId = bill.getLong("probill");
			if (needClearEntryIds.contains(bill.getLong("material") + "@" + srcBillEntryId)) {
				idSet.add(bill.getLong("id"));
			}
		}

		logger.info("costobject configure idSet:{}", idSet);

		// No SQL is run when no cost object in the batch matched.
		if (idSet.size() > 0) {
			final String updateSql = "UPDATE t_cad_costobject SET fconfiguredcodeid=0,fmodifytime=? WHERE FID IN ("
					+ StringUtils.join(idSet.toArray(), ",") + ")";
			Object[] params = { new SqlParameter(":fmodifytime", Types.DATE, updateDate) };
			logger.info(updateSql);
			DB.execute(new DBRoute("cal"), updateSql, params);
		}
	}
}
