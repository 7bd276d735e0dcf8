/*
 * Runs the list page for self-made resource rate records (entity cad_resourcerate) and its toolbar
 * actions, all scoped to one cost type. The current cost type id is shared through the page cache
 * key "CostType". The filter panel, search clicks and a fallback lookup of the first available
 * cost type write that key. Toolbar checks, column setup, bill opening, data binding and the
 * pricing actions read it. Auto pricing delegates to ResourceRateAutoService. Purchase pricing
 * builds or updates rate records from material prices under an exclusive lock on the cost type,
 * saves them as audited, records the changed ids and refreshes the list. The update-standard-cost
 * and effective-date operations open modal forms whose close callbacks refresh the list.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.price.ResourceRateAutoService;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 自制资源标准费率价目表列表插件
 */
@SuppressWarnings("deprecation")
public class ResourceRateListPlugin extends AbstractListPlugin {
    /**
     * Used to log how many records a purchase pricing run saved and how many change records were
     * written.
     */
    private static final Log logger = LogFactory.getLog(ResourceRateListPlugin.class);
    /**
     * Joins material master id, version id and auxiliary property id into one key, such as
     * "100#0#7". The same separator is passed to PurPricingRuleHelper.splitMatIds so that keys
     * built here and keys coming from the price map line up.
     */
    public static final String SPLIT_1 = "#";

    /**
     * Adds item-click listening for the bar_new toolbar on top of what the base class registers.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addItemClickListeners(new String[] { "bar_new" });
    }

    /**
     * Upper-cases the item key so the match does not depend on case. For new, delete, submit,
     * unsubmit, audit and unaudit it hands the event and the cached cost type to
     * PriceCommon.checkType. getCacheCostType fills in a default cost type first if none is cached
     * yet.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
                String tip = ResManager.loadKDString("自制资源标准费率价目表", "ResourceRateListPlugin_16", "macc-cad-formplugin", new Object[0]);
                PriceCommon.checkType(getView(), evt, getCacheCostType(), tip);
                break;
        }
    }

    /**
     * Dispatches toolbar clicks by item key; unknown keys fall through to default and do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        switch (evt.getItemKey()) {
        case "syncosttype":
            // Stops without opening the sync view when the permission check on the given
            // permission item returns false for the current user.
            if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(),
                    "cad_resourcerate", "47156aff000000ac")) {
                return;
            }

            // Passes the currently selected list rows to the sync cost type view; the selection
            // may be empty.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Util.openSyncCostTypeView(this.getView(), "cad_resourcerate", rows);
            break;

        case "autopricing":
            // 自动取价
            autoPricing();
            break;

        case "purpricingrule":
            showPurPricingRule();
            break;

        case "purpricing":
            doPurPricing();
            break;

        default:
            break;
        }
    }

    /**
     * do purchase price
     */
    private void doPurPricing() {
        // check cost type
        String costTypeId = getCurrCostTypeId();
        // getCurrCostTypeId has already shown a tip when no cost type is cached, so an empty id
        // only needs a return here.
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        // param
        PurPriceParamDto param = wrapCommonParam(Long.valueOf(costTypeId));
        // check data
        boolean isPass = PurPricingRuleHelper.checkData(param);
        // Any message for failed validation is left to PurPricingRuleHelper.checkData; this method
        // only stops.
        if (!isPass) {
            return;
        }
        // check lock price
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing_res",
                Collections.singleton(param.getCostTypeId()));
        // A non-empty string means the "pricing_res" lock for this cost type could not be taken.
        // The lock is requested before the try block, so the finally release only runs once the
        // lock is actually held.
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }
        // Every return inside this block passes through the finally clause, so the lock taken
        // above is released on each early exit and on exceptions.
        try {
            // mat and purpricingrule
            Map<String, PurPriceParamDto> matWithPriceMap = PurPricingRuleHelper.getMatPriceMap(param, SPLIT_1);
            if (matWithPriceMap == null || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。", "ResourceRateListPlugin_17", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // mat
            Set<Long> matIds = PurPricingRuleHelper.splitMatIds(matWithPriceMap, SPLIT_1);
            // rule
            DynamicObject ruleRes = PurPricingRuleHelper.getSinglePurPricingRule(param);
            // resource mat
            Map<String, Long> resMatMap = getResToMatMap(ruleRes, matIds);
            // check pricing rule
            if (resMatMap == null) {
                // A null map means the query on mpdm_resources threw a RuntimeException, which
                // getResToMatMap turns into null. The tip asks the user to pick a valid material
                // field in the rule.
                this.getView().showTipNotification(ResManager.loadKDString("采购取价规则中，【资源对应物料字段】请选择相应的物料字段。", "ResourceRateListPlugin_18", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // An empty map covers two cases: the rule has no res_mat field set, or no enabled,
            // audited resource refers to any of the materials.
            if (resMatMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceRateListPlugin_19", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // res & res rate map
            Map<Long, DynamicObject> resRateMap = getResRateMap(param, resMatMap);
            // new list of rate resource
            List<DynamicObject> resRateList = new ArrayList<>(10);
            // start mat
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
                // The key has the form material#version#auxpty, the same format getResToMatMap
                // uses, so the lookup in resMatMap below matches on all three parts.
                String matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                // The shared param is overwritten with this material's price and data source
                // before the record is built or updated. setDetailInfo and fillBillInfo read these
                // values from param, so this copy must come first.
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());
                Long resId = resMatMap.get(matKey);
                // Skips materials that no resource maps to, and mappings that carry a zero
                // resource id.
                if (resId == null || resId == 0) {
                    continue;
                }
                // A resource that already has a record for this cost type gets that record updated
                // in place; otherwise a new record is created with a code-rule bill number.
                DynamicObject currResRate = resRateMap.get(resId);
                if (currResRate == null) {
                    // generate new res rate
                    currResRate = generateNewResRate(param, resId);
                } else {
                    // can update generate
                    updateCurrResRateByMatPrice(currResRate, param);
                }
                // fill bill info
                fillBillInfo(currResRate, param);
                // add to list
                resRateList.add(currResRate);
            }
            if (!resRateList.isEmpty()) {
                // set pricing rule
                for (DynamicObject object : resRateList) {
                    // Both the reference and its _id field are set, so every saved record carries
                    // the manual self-made resource pricing rule id.
                    object.set("pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
                    object.set("pricerule_id", PriceRuleConstants.SELFRES_MANUALLY_ID);
                }
                // save
                Object[] result = SaveServiceHelper.save(resRateList.toArray(new DynamicObject[0]));
                // Only entries of the save result that are DynamicObjects are counted as saved,
                // and their primary keys are collected.
                List<Object> successPks = new ArrayList<>(16);
                for (Object obj : result) {
                    if (!(obj instanceof DynamicObject)) {
                        continue;
                    }
                    successPks.add(((DynamicObject) obj).getPkValue());
                }
                // log
                String opKey = "doprice";
                logger.info("当前实体：cad_resourcerate通过操作" + opKey + "变更数据条数：" + successPks.size());
                // Change recording runs only when at least one record was saved, and it uses the
                // operation key "doprice".
                if (successPks.size() > 0) {
                    int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_resourcerate",
                            successPks, opKey);
                    logger.info("保存实体：cad_resourcerate变更记录成功条数：" + size);
                }
                // success
                this.getView().showSuccessNotification(ResManager.loadKDString("已取价到最新数据。", "ResourceRateListPlugin_20", "macc-cad-formplugin", new Object[0]));
                // refresh
                this.getView().invokeOperation("refresh");
            } else {
                // Reached when every material was skipped because no resource id was found, so
                // nothing was saved.
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceRateListPlugin_19", "macc-cad-formplugin", new Object[0]));
            }
        } finally {
            // Releases the lock with the same name and cost type set that were used to acquire it.
            CalcMutexHelper.releaseXMutex("pricing_res",
                    Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * fill bill info
     * @param resRate
     * @param param PurPriceParamDto
     */
    private void fillBillInfo(DynamicObject resRate, PurPriceParamDto param) {
        // data source
        resRate.set("datasrc", param.getCurrDataSrc());
        // auditor/audit date
        resRate.set("auditor", param.getUserId());
        // The auditor and audit date come from the shared param, so all records in one run share
        // the same user and timestamp. The status C set next overrides the status A that
        // generateNewResRate gives new records, so every record is saved as audited.
        resRate.set("auditdate", param.getCurrTime());
        // bill status - audit
        resRate.set("billstatus", "C");
    }

    /**
     * update bill info
     * @param resRate DynamicObject
     * @param param PurPriceParamDto
     */
    private void updateCurrResRateByMatPrice(DynamicObject resRate, PurPriceParamDto param) {
        // set detail info
        setDetailInfo(resRate, param);
    }

    /**
     * generate new bill
     * @param param PurPriceParamDto
     * @return DynamicObject - new bill
     */
    private DynamicObject generateNewResRate(PurPriceParamDto param, Long resId) {
        // Creates an empty record of the target entity held in param, which wrapCommonParam sets
        // to cad_resourcerate.
        DynamicObject resRate = BusinessDataServiceHelper.newDynamicObject(param.getTargetEntity());
        // The bill number comes from the entity's code rule applied to the new object, with an
        // empty string passed as the third argument.
        String billno = CodeRuleServiceHelper.getNumber(param.getTargetEntity(), resRate, "");
        resRate.set("billno", billno);
        resRate.set("costtype", param.getCostTypeId());
        resRate.set("currency", param.getCurrencyId());
        // This status is only provisional; fillBillInfo replaces it with C before the save.
        resRate.set("billstatus", "A");
        // resource
        resRate.set("resource", resId);
        // set detail info
        setDetailInfo(resRate, param);
        // creator info
        resRate.set("creator", param.getUserId());
        // The creator fields are set only on new records; updated records keep their original
        // creator.
        resRate.set("createtime", param.getCurrTime());
        return resRate;
    }

    /**
     * set detail info
     * @param resRate DynamicObject
     * @param param PurPriceParamDto
     */
    private void setDetailInfo(DynamicObject resRate, PurPriceParamDto param) {
        // view price
        resRate.set("subelement", param.getSubelementId());
        // The element, sub-element, calc basis and resource unit are copied from param onto the
        // record, for new and existing records alike.
        resRate.set("element", param.getElementId());
        resRate.set("calcbasis", param.getCalcbasis());
        resRate.set("resourceunit", param.getResourceUnit());
        // set custom data
        String calcbasis = resRate.getString("calcbasis");
        // The calc basis read back from the record decides where the price goes. With "001" it
        // becomes qty and amount is zeroed. With "002" or "003" it becomes amount and qty is
        // zeroed. For example, calc basis "002" and a price of 12.5 give amount 12.5 and qty 0.
        // Any other value leaves both fields untouched.
        if ("001".equals(calcbasis)) {
            resRate.set("qty", param.getCurrMatPrice());
            resRate.set("amount", BigDecimal.ZERO);
        } else if ("002".equals(calcbasis)
                || "003".equals(calcbasis)) {
            resRate.set("amount", param.getCurrMatPrice());
            resRate.set("qty", BigDecimal.ZERO);
        }
    }

    /**
     * resource & resource rate info
     * @param param PurPriceParamDto
     * @param resMatMap Map[String,Long]
     * @return Map[Long,DynamicObject] - key:resource id
     */
    private Map<Long, DynamicObject> getResRateMap(PurPriceParamDto param,
            Map<String, Long> resMatMap) {
        // Restricts the lookup to the run's cost type and to the resource ids found through the
        // rule's material mapping.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costtype", "=",
                param.getCostTypeId()));
        qfList.add(new QFilter("resource", "in", resMatMap.values()));
        // resource rate id
        List<Object> resRateIds = QueryServiceHelper.queryPrimaryKeys(param.getTargetEntity(),
                qfList.toArray(new QFilter[0]), null, -1);
        // resource rates
        DynamicObject[] resRates = BusinessDataServiceHelper.load(
                resRateIds.toArray(),
                EntityMetadataCache.getDataEntityType(param.getTargetEntity()));
        // resource with resource rate map
        Map<Long, DynamicObject> resAndResRateMap = new HashMap<>(16);
        // If several records share a resource, the later one in the load order replaces the
        // earlier one in the map, so only one record per resource gets updated.
        if (resRates != null && resRates.length > 0) {
            for (int i = 0; i < resRates.length; i++) {
                resAndResRateMap.put(resRates[i].getLong("resource.id"),
                        resRates[i]);
            }
        }
        return resAndResRateMap;
    }

    /**
     * common param
     *
     * @param costTypeId
     *            Long
     * @return PurPriceParamDto
     */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        // Builds the parameters shared by the whole pricing run. Per-material price and data
        // source are added later inside the loop.
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        // The user id becomes both the creator of new records and the auditor of every saved
        // record.
        param.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        param.setCurrTime(new Date());
        // The entity is the purchase pricing rule form, and the target entity is the rate list
        // entity that records are created in and loaded from.
        param.setEntity("cad_purpricingrule_res");
        param.setTargetEntity("cad_resourcerate");
        param.setView(this.getView());
        // currency id
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);
        return param;
    }

    /**
     * get resource & material map [mat, res]
     * @param ruleRes DynamicObject
     * @param matIds Set[Long]
     * @return Map[String,Long] - key:mat, res
     */
    private Map<String, Long> getResToMatMap(DynamicObject ruleRes, Set<Long> matIds) {
        // field
        String matField = ruleRes.getString("res_mat");
        // The rule names which resource fields hold the material, the material version and the
        // auxiliary property. The version and auxiliary property fields are optional.
        String matVerField = ruleRes.getString("res_matversion");
        String matAuxptyField = ruleRes.getString("res_auxpty");
        // With no material field there is nothing to match on, and the caller treats the empty map
        // as "no resource found".
        if (StringUtils.isEmpty(matField)) {
            // return empty, need fix rule
            return new HashMap<>();
        }
        // search field
        StringBuilder resFields = new StringBuilder("id");
        // Selects the material's master id under the field's own name, so res.getLong(matField)
        // returns the master id, the same kind of id that getMpdmQf filters on.
        resFields.append(",").append(matField).append(".masterid AS ").append(matField);
        if (StringUtils.isNotEmpty(matVerField)) {
            resFields.append(",").append(matVerField);
        }
        if (StringUtils.isNotEmpty(matAuxptyField)) {
            resFields.append(",").append(matAuxptyField);
        }
        // qf
        QFilter resQF = getMpdmQf(matField, matIds);
        // resource mat map
        DynamicObjectCollection resources = null;
        // A RuntimeException from the query, for example when the configured field does not exist
        // on mpdm_resources, returns null. The caller reports this as a rule needing a material
        // field.
        try {
            resources = QueryServiceHelper.query("mpdm_resources",
                    resFields.toString(), new QFilter[] { resQF });
        } catch (RuntimeException e) {
            return null;
        }
        Map<String, Long> resMatMap = new HashMap<>(16);
        // fill
        if (resources != null) {
            // Builds the key with 0 for any part the rule does not configure. Material 100 with no
            // version field and auxiliary property 7 gives "100#0#7". When two resources produce
            // the same key, the later one wins.
            resources.forEach(res -> {
                StringBuilder matKey = new StringBuilder();
                matKey.append(res.getLong(matField)).append(SPLIT_1)
                        .append(StringUtils.isNotEmpty(matVerField) ? res.getLong(matVerField) : 0L)
                        .append(SPLIT_1)
                        .append(
                                StringUtils.isNotEmpty(matAuxptyField) ? res.getLong(matAuxptyField)
                                        : 0L);
                resMatMap.put(matKey.toString(), res.getLong("id"));
            });
        }
        return resMatMap;
    }

    /**
     * mpdm resource qf
     *
     * @param matField
     *            String
     * @param matIds
     *            Set[Long]
     * @return QFilter
     */
    protected QFilter getMpdmQf(String matField, Set<Long> matIds) {
        // This method is protected, so a subclass can narrow or widen which resources take part in
        // purchase pricing.
        QFilter resQF = new QFilter("status", "=", "C");
        resQF.and(new QFilter("enable", "=", true));
        resQF.and(new QFilter(matField + ".masterid", "in", matIds));
        return resQF;
    }

    /**
     * showPurPricingRule
     */
    private void showPurPricingRule() {
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        // Pricing rules can only be opened for analog cost types; any other cost type gets a tip
        // and stops here.
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if (!isAnalog) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本类型不能设置取价规则。", "ResourceRateListPlugin_21", "macc-cad-formplugin", new Object[0]));
            return;
        }
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule_res");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The cost type id is passed to the rule form as the custom parameter "costtype".
        fsp.setCustomParam("costtype", costTypeId);
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        this.getView().showForm(fsp);

    }

    /**
     * get current cost type id
     *
     * @return String
     */
    private String getCurrCostTypeId() {
        // 判断是否已选择成本类型
        String costTypeId = this.getPageCache().get("CostType");
        // Returns an empty string rather than null, so callers can test the result with
        // StringUtils.isEmpty.
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。", "ResourceRateListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return "";
        }
        return costTypeId;
    }

    /**
     * Runs automatic pricing for the cached cost type through ResourceRateAutoService after two
     * checks: the cost type's type field must be "1", and in the sca app the cost type must not
     * map to more than one cost account.
     */
    private void autoPricing() {
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId))
            return;
        // Only the type field of the cost type is read, by its numeric id.
        DynamicObject obj = QueryServiceHelper.queryOne("cad_costtype", "type",
                new QFilter[] { new QFilter("id", "=", Long.parseLong(costTypeId)) });
        if (!"1".equals(obj.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("自动取价仅支持模拟成本属性的成本类型。", "ResourceRateListPlugin_9", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // The app id decides whether the cost account check runs and is also passed to the pricing
        // service.
        String appId = this.getView().getFormShowParameter().getAppId();
        // Only the sca app checks cost accounts. A set holding two or more account ids stops the
        // run with a tip.
        if ("sca".equals(appId)) {// 成本类型对应多套成本账簿时不支持取价
            Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(Long.parseLong(costTypeId), appId);
            if (!CadEmptyUtils.isEmpty(costAccountIds) && costAccountIds.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "取价失败。成本类型对应多套成本账簿时，不支持使用取价规则：实际费率平均价。",
                        "ResourceRateListPlugin_8", "macc-cad-formplugin", new Object[0]));
                return;
            }
        }
        // 自制资源金额或费率
        int count = ResourceRateAutoService.autoImportRateResource(appId, Long.parseLong(costTypeId));
        // The returned count is shown to the user. For example, 3 yields a success message with 3
        // filled in and a list refresh. Zero only shows a no-change message, without a refresh.
        if (count == 0) {
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("取价完成，价格未发生变动，无需更新。", "ResourceRateListPlugin_22", "macc-cad-formplugin", new Object[0]));
        } else {
            String tips = String.format(
                    ResManager.loadKDString("成功引入%1$s条数据。", "ResourceRateListPlugin_11", "macc-cad-formplugin",
                            new Object[0]),
                    count);
            this.getView().showSuccessNotification(tips);
            this.getView().invokeOperation("refresh", OperateOption.create());
        }
    }

    /**
     * Before a bill opens, the cost type is taken from the bill being opened, or from the page
     * cache when that yields nothing. It is passed to the bill as "CostType". Bills of
     * non-simulated cost types open in view-only status.
     */
    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        // 默认使用缓存中的成本类型
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 初始化过滤区 -- 成本类型过滤条件
     *
     * @param args
     *            FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Lookup lists keep the default filter panel; only the main list rebuilds the cost type
        // options.
        super.filterContainerInit(args);
        // 判断是否是列表弹出框中的
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Only the first common filter column on a costtype.* field is rebuilt; the break after it
        // stops the loop either way.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // The existing options are cleared first, so with no cost types for the app the column
            // is left empty and the cache is not touched.
            listcomitem.clear();
            // 成本类型数据填充过滤条件中的下拉列表
            List<ComboItem> costTypes = PriceCommon
                    .getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                // The first cost type becomes the default, the field becomes mandatory, and its id
                // is cached so that other handlers can read a cost type before any search.
                commonFilterColumn.setDefaultValue(item.getValue());
                commonFilterColumn.setMustInput(true);
                this.getPageCache().put("CostType", item.getValue());
            }
            break;
        }
    }

    /**
     * 固定列，并根据成本类型显示或隐藏日期列
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
            case "costtype.name":
            case "billno":
            case "resource.number":
            case "resource.name":
                column.setFixed(true);
                break;
            }
        }
        PriceHelper.hideDate(getPageCache().get("CostType"), args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // For cost type F7 lookups, the app-specific cost type filter is always added, and the
        // base data control filter is added when it is not null.
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(getView()));
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // The filter values are grouped by source. Custom filter values take precedence, and
        // scheme filter values are used only when there are no custom ones.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (!filterValues.containsKey("customfilter") && !filterValues.containsKey("schemefilter")) {
            return;
        }
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // 取最后顺序值
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> listValue = map.get("Value");
            List<Object> listFieldName = map.get("FieldName");
            for (int j = 0; j < listFieldName.size(); j++) {
                // A costtype.id field takes the value at the same index j. A costtype.name field
                // takes the first id from the "Id" list, or from "id" when "Id" is absent.
                if (listFieldName.get(j).equals("costtype.id") && !CadEmptyUtils.isEmpty(listValue)) {
                    this.getPageCache().put("CostType", (String) listValue.get(j));
                } else if (listFieldName.get(j).equals("costtype.name")) {
                    List<Object> ids = map.get("Id");
                    ids = ids == null ? map.get("id") : ids;
                    if (!CadEmptyUtils.isEmpty(ids)) {
                        this.getPageCache().put("CostType", ids.get(0).toString());
                    }
                }
            }

        }
    }

    /**
     * aca 应用只显示模拟成本类型的数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // In the aca app the list shows only records whose cost type has type "1".
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        List<QFilter> filters = e.getQFilters();
        // filterExpDate works on the same list object that the aca filter was added to.
        PriceHelper.filterExpDate(filters);
        // 设置默认排序（资源长代码排序）
        e.setOrderBy("resource.number asc,element.name asc,subelement.name asc");
    }

    /**
     * 获取缓存里面的成本类型，没有默认获取一个
     *
     * @return String 成本类型
     */
    private String getCacheCostType() {
        // A default found here is written back to the cache, so later calls and other handlers
        // reuse it instead of looking it up again.
        String id = getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    /**
     * 获取默认取哪个成本类型
     *
     * @return String 成本类型
     */
    private String getDefualtSelectCostType() {
        // The aca app picks from mode cost types and the other apps from all cost types. The id of
        // the first one returned is used, or null when there are none.
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        DynamicObject[] costTypes = isAca ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
        if (costTypes != null && costTypes.length >= 1) {
            return String.valueOf(costTypes[0].getLong("id"));
        }
        return null;
    }

    /**
     * 更新数量精度、按应用隐藏快速更新按钮并更新日期显示
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after the list binds data: strips trailing zeros from quantities, hides the
        // quickupdate button in aca, and lets PriceHelper.updateDate adjust the date display for
        // the cached cost type.
        super.afterBindData(e);
        updateQtyScale();
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[] { "quickupdate" });
        }
        PriceHelper.updateDate(this.getControl("billlistap"), this.getPageCache().get("CostType"),
                "cad_resourcerate");
    }

    /**
     * 更新精度 - 去掉【数量】和【分摊后数量】字段末尾的零
     */
    private void updateQtyScale() {
        // Works only on the rows of the current list page and queries their header and entry
        // values again in one call.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() < 1) {
            return;
        }
        String fields = "id, calcbasis, qty, amount, entryentity.id AS entryid, entryentity.attaqty AS attaqty, entryentity.attaamt AS attaamt";
        QFilter idQF = new QFilter("id", "in", rows.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("cad_resourcerate", fields, new QFilter[] { idQF });
        Map<Long, DynamicObject> entityMap = new HashMap<>();
        Map<Long, DynamicObject> entryMap = new HashMap<>();
        // Each query row is one entry row. entryMap is keyed by entry id, and entityMap keeps one
        // row per header id, since the header fields repeat across a header's entries.
        for (DynamicObject col : cols) {
            Long entryid = col.getLong("entryid");
            if (entryid != null && entryid != 0) {
                entryMap.put(entryid, col);
            }
            entityMap.put(col.getLong("id"), col);
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject entityCol = entityMap.get(rows.get(i).getPrimaryKeyValue());
            // Only rows with calc basis "001" are changed. Their qty is shown without trailing
            // zeros, so 5.000000 appears as 5.
            boolean isResource = "001".equals(entityCol.getString("calcbasis"));
            // 只有计算基础为资源时才更新数量和分摊后数量字段
            if (isResource) {
                billList.setCellFieldValue("qty", i, entityCol.getBigDecimal("qty").stripTrailingZeros());
                // The entry-level attaqty is updated only when the list row carries a non-zero
                // entry primary key.
                Long entryid = (Long) rows.get(i).getEntryPrimaryKeyValue();
                if (entryid == null || entryid == 0) {
                    continue;
                }
                DynamicObject entryCol = entryMap.get(entryid);
                billList.setCellFieldValue("attaqty", i, entryCol.getBigDecimal("attaqty").stripTrailingZeros());
            }
        }
    }

    /**
     * 工具栏按钮事件
     * @param e
     *            BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        // Intercepts the update standard cost and update effective date operations. Once
        // PriceHelper.checkOperation passes, each opens its own modal form with the cost type,
        // entity number and selected ids.
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
        case "updatestandcost":
        case "updateeffdate":
            // 校验是否允许操作
            if (!PriceHelper.checkOperation(e, this.getView(), "cad_resourcerate",
                    this.getPageCache().get("CostType"), operateKey)) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            // updatestandcost opens cad_updatestandcost; updateeffdate opens cad_seteffectdate.
            parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> map = new HashMap<>();
            map.put("costtype", this.getPageCache().get("CostType"));
            map.put("entityNum", "cad_resourcerate");
            map.put("ids", PriceHelper.getSelectIds(e));
            parameter.setCustomParams(map);
            // These action ids are the ones closedCallBack handles by refreshing the list.
            parameter.setCloseCallBack(new CloseCallBack(this,
                    "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
            this.getView().showForm(parameter);
            break;
        default:
            break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the two update callbacks refresh the list; any other action id, including
        // purPricingRule, does nothing here.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
        case "updateStandCostBack":
        case "updateEffDateBack":
            // 刷新列表
            this.getView().invokeOperation("refresh");
            break;
        default:
            break;
        }
    }
}
