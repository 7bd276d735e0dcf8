/*
 * Customizes a list of cad_resourceout records around one cost type id kept in the page cache
 * under "CostType". That id is seeded from the filter panel, updated on search clicks, or
 * defaulted on demand, and is then used to gate toolbar actions, restrict cost type lookups, hide
 * date columns and pass to child forms. Toolbar clicks lead to cost type sync, the purchase
 * pricing rule form, purchase pricing under a per-cost-type exclusive mutex, quick update and auto
 * pricing through a dispatched service. Quick update runs a chain of checks on the selected rows
 * before opening a modal form. Each child form reports back through closedCallBack, keyed by the
 * action id it was opened with.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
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
import kd.bos.form.MessageTypes;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 外协资源标准费率价目表维护的界面插件
 */
public class ResourceOutListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(ResourceOutListPlugin.class);

    /**
     * Separator handed to PurPricingRuleHelper.splitMatIds; it matches the "#" that getResToMatMap
     * puts between material, version and auxiliary property ids, so keys from both sides line up.
     */
    public static final String SPLIT_1 = "#";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes the bar_new toolbar, so its item keys reach both beforeItemClick and
        // itemClick below.
        this.addItemClickListeners("bar_new");//新增按钮点击
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is upper-cased so these cases match whatever case the toolbar uses, while
        // itemClick compares the raw lower-case keys.
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
                // 按当前成本类型校验是否允许操作
                String tip = ResManager.loadKDString("外协资源标准费率价目表", "ResourceOutListPlugin_18",
                        "macc-cad-formplugin");
                // The event goes to the shared check together with the cached or defaulted cost
                // type, so that check can decide whether a create, delete, submit, unsubmit, audit
                // or unaudit click goes ahead; the tip text is this list's display name.
                PriceCommon.checkType(getView(), evt, getCacheCostType(), tip);
                break;
            // Cost type sync gets no cost type check here; its permission check happens in
            // itemClick.
            case "SYNCOSTTYPE":
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "syncosttype":
                // The current user must hold the given permission item on cad_resourceout,
                // otherwise the click ends silently with no message.
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_resourceout", "47156aff000000ac")) {
                    return;
                }
                // Takes the rows selected in the list control and passes them to the shared sync
                // view; an empty selection is passed through as it is.
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_resourceout", rows);
                break;
            case "purpricingrule": // 采购取价规则
                showPurPricingRule();
                break;
            case "purpricing": // 采购取价
                doPurPricing();
                break;
            case "quickupdate": // 快速更新
                showQuickUpdateApply();
                break;
            case "autoprice": // 自动取价
                this.doAutoPrice();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "purPricingRule":
                String res = (String) closedCallBackEvent.getReturnData();
                // The rule form returns the plain string "success" after saving; any other value,
                // or null, produces no notification.
                if (res != null && res.equals("success")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("采购取价规则保存成功。",
                            "ResourceOutListPlugin_1", "macc-cad-formplugin"));
                }

                break;
            case "updateStandCostBack":
            case "updateEffDateBack":
                // These ids come from the modal forms opened in beforeDoOperation; the list is
                // refreshed so the changes made there become visible.
                this.getView().invokeOperation("refresh");
                break;
            case "closedcallback_quickupdate":
                // The quick update form returns a map with "result" and "msg". A null map or a
                // null result ends without a message; otherwise the string form of result decides
                // between a success and an error notification showing msg.
                HashMap<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                Object result = returnData.get("result");
                if (result == null) {
                    return;
                }
                String msg = (String) returnData.get("msg");
                if ("success".equals(String.valueOf(result))) {
                    this.getView().showSuccessNotification(msg);
                } else {
                    this.getView().showErrorNotification(msg);
                }
                break;
            default:
                break;
        }
    }

    private void showQuickUpdateApply() {
        // Each quick update check below shows its own message and stops the flow, in this order:
        // cost type present, not an accounting type, rows selected, all selected rows audited,
        // something left to update, one price rule per dimension, no duplicate dimension.
        String costtypeId = getCacheCostType();

        if(CadEmptyUtils.isEmpty(costtypeId)){
            logger.info("无法获取到成本类型。");
            return;
        }

        // Cannot be empty here, because of the check above; a non-numeric cached value would make
        // parseLong throw.
        Long costTypeId  = Long.parseLong(costtypeId);
        // 校验成本类型-当前属性是否为核算成本
        DynamicObject costType  = CostTypeHelper.getCostType(costTypeId, "type");
        // Type "0" is the accounting cost kind, which cannot be quick-updated; a cost type that is
        // not found (null) passes this check.
        if (costType != null && "0".equals(costType.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。",
                    "ResourceOutListPlugin_2",
                    "macc-cad-formplugin"));
            return;
        }
        // 获取选中的记录
        List<Long> ids  = getSelectedIds();
        if (CollectionUtils.isEmpty(ids)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条外协资源标准费率价目表记录执行快速更新。",
                    "ResourceOutListPlugin_3",
                    "macc-cad-formplugin"));
            return;
        }

        // 选中记录的资源id及未审核的单据编号
        Map<String, Set<Object>>  resultMap = getResourcesByIds(ids);
        // billNos holds the numbers of selected records whose billstatus is not "C"; a single one
        // blocks the whole update.
        Set<Object>  billNos   = resultMap.get("billNos");
        // 存在未审核的数据，提示
        if (!CadEmptyUtils.isEmpty(billNos)) {
            String content  = String.format(ResManager.loadKDString("以下单据未审核，请重新选择，单据编码为：%s",
                    "ResourceOutListPlugin_4",
                    "macc-cad-formplugin"), billNos);
            this.getView().showMessage(ResManager.loadKDString("单据状态校验不通过",
                    "ResourceOutListPlugin_5",
                    "macc-cad-formplugin"),
                    content,
                    MessageTypes.Default);
            return;
        }

        Set<Object>  resIds   = resultMap.get("resIds");
        // This call removes ids from resIds as it works, so after it returns resIds is the same
        // set stored under "resourcesByNoRef".
        Map<String, Set<Object>>  resMap    = getResourcesByNoRefAndMaterialsForResourcesByRef(costTypeId, resIds);
        // 过滤后的结果为空，则不需要快速更新
        if (resMap.get("matForResByRef").isEmpty() && resMap.get("resourcesByNoRef").isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要更新的资源，无需更新。",
                    "ResourceOutListPlugin_6",
                    "macc-cad-formplugin"));
            return;
        }

        // 校验选中的记录，同一物料+辅助属性+资源下存在不同取价规则，则无法进行快速更新
        String  matInfo = getMulPriceRule(ids);
        if (!CadEmptyUtils.isEmpty(matInfo)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败。%s，指定了多种取价规则，请重选。",
                    "ResourceOutListPlugin_19",
                    "macc-cad-formplugin"), matInfo));
            return;
        }

        // 校验选中的记录，同一物料+辅助属性+资源存在多条记录，则不支持快速更新
        String  mulMatKcInfo = getMulMatKcInfo(ids);
        if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败。%s，存在相同维度组合[资源+物料+辅助属性]，请重选。",
                    "ResourceOutListPlugin_20",
                    "macc-cad-formplugin"), mulMatKcInfo));
            return;
        }

        FormShowParameter formShowParameter  = new FormShowParameter();
        formShowParameter.setFormId("cad_quickapplyupdate_md");
        // The action id must stay "closedcallback_quickupdate", because closedCallBack matches on
        // it to read the returned result map.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "closedcallback_quickupdate"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("costtype", costtypeId);
        formShowParameter.setCustomParam("sourcePage", "resource");
        formShowParameter.setCustomParam("resourceformid", "cad_resourceout");
        // 选中的所有记录ID
        formShowParameter.setCustomParam("ids", ids);
        // 被工艺路线引用的资源所对应的物料ID
        formShowParameter.setCustomParam("resourceMatIds", resMap.get("matForResByRef"));
        // 未被引用的资源ID
        formShowParameter.setCustomParam("resourcesByNoRef", resMap.get("resourcesByNoRef"));
        // 启用辅助属性的物料ID，此处传空集合
        formShowParameter.setCustomParam("resourceMatByUseAuxp", new HashSet<>(1));
        // 可修改-快速更新新增数据
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取未被引用的资源，以及被工艺路线引用的资源所对应的物料
     */
    private Map<String, Set<Object>> getResourcesByNoRefAndMaterialsForResourcesByRef(Long costType, Set<Object> resIds){
        // The caller reads both keys without a null check; they are only put once all queries and
        // joins have finished.
        Map<String, Set<Object>>  resMap                             = new HashMap<>(16);
        Set<Object>               materialsForResourcesByRef         = new HashSet<>(10);
        Set<String>               resources                          = new HashSet<>(10);
        Set<String>               routerByRef                        = new HashSet<>(10);
        Set<String>               bomByRef                           = new HashSet<>(10);

        // The DataSets are declared outside the try so that the finally block can close whichever
        // ones were opened.
        DataSet                   routers                            = null;
        DataSet                   routerSettings                     = null;
        DataSet                   bomSettings                        = null;
        DataSet                   materialsByNotUseAuxpty            = null;
        try{
            // 1、工艺类型为A的工艺路线中引用了所选资源的明细
            QFilter                 routerFilter              = new QFilter("processentry.actentryentity.actresource",
                    "in", resIds);
            QFilter                 processTypeFilter         = new QFilter("processtype", "=", "A");
            // Yields one row per activity entry on a type-A router whose resource is among resIds,
            // carrying the router id and the resource id and number.
            routers = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_router", "cad_router",
                    "id as routerid,processentry.actentryentity.actresource as resource," +
                            "processentry.actentryentity.actresource.number as resourcenumber",
                    new QFilter[]{routerFilter, processTypeFilter},
                    null);

            // 2、当前成本类型下已审核、路线类型为A的工艺路线设置
            QFilter                 costTypeFilter            = new QFilter("costtype", "=", costType);
            QFilter                 routerTypeFilter          = new QFilter("routertype", "=", "A");
            QFilter                 statusFilter              = new QFilter("status", "=", "C");
            // Step 2 keeps only settings of route type A with status C for the given cost type;
            // materialentry expands to one row per material on each setting.
            routerSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_routersetting",
                    "cad_routersetting",
                    "router,router.number as routernumber,materialentry.material as material,materialentry.material" +
                            ".number as matnumber",
                    new QFilter[]{costTypeFilter, routerTypeFilter, statusFilter},
                    null);

            // 3、当前成本类型下已审核且下查计算的BOM设置
            QFilter                 isdowncalcFilter          = new QFilter("isdowncalc", "=", "1");
            // The BOM settings reuse the cost type and status filters and add isdowncalc = "1".
            bomSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_bomsetting",
                    "cad_bomsetting", "bom,bom.number bomnumber,material,material.number as matnumber",
                    new QFilter[]{costTypeFilter, statusFilter, isdowncalcFilter},
                    null);
            // 4. 已审核且可用的物料
            QFilter                 enableFilter              = new QFilter("enable", "=", "1");
            // The query key string only labels the query; masterid is the column used for the
            // material join below.
            materialsByNotUseAuxpty = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#bd_material",
                    "bd_material",
                    "number as matnumber,masterid as materialid,isuseauxpty",
                    new QFilter[]{statusFilter, enableFilter},
                    null);
            // 1 连接 2
            routers = routers.join(routerSettings, JoinType.LEFT)
                    .on("routerid", "router")
                    .select(new String[]{"resource", "resourcenumber", "routernumber", "material", "matnumber"})
                    .finish();
            // 1 + 2 连接 3，取交集
            routers = routers.join(bomSettings, JoinType.INNER)
                    .on("material", "material")
                    .select(new String[]{"resource", "resourcenumber", "routernumber", "bomnumber", "material", "matnumber"})
                    .finish();
            // 1 + 2 + 3 连接 4 的物料
            routers = routers.join(materialsByNotUseAuxpty, JoinType.INNER)
                    .on("material", "materialid")
                    .select(new String[]{"resource", "resourcenumber", "routernumber", "bomnumber", "material", "matnumber", "isuseauxpty"})
                    .finish();
            while (routers.hasNext()){
                Row  row = routers.next();
                // 没有资源编码的行跳过
                if (null == row.getString("resourcenumber")){
                    continue;
                }
                // resIds holds the Long values taken from resource.id, so the lookup and removal
                // use row.getLong.
                if (resIds.contains(row.getLong("resource"))) {
                    resIds.remove(row.getLong("resource"));
                }
                // Several rows can share a material or a resource; the sets collapse the
                // duplicates.
                materialsForResourcesByRef.add(row.getLong("material"));
                resources.add(row.getString("resourcenumber"));
                routerByRef.add(row.getString("routernumber"));
                bomByRef.add(row.getString("bomnumber"));
            }

            // 当前成本类型下已审核的工艺路线设置中的工艺路线
            List<Long>  routerIds      = new ArrayList<>(10);
            // Unlike step 2, this query has no routertype filter, so routers of every type under
            // the cost type are collected for the non-A check.
            DynamicObjectCollection routerEntrys = QueryServiceHelper.query("cad_routersetting",
                    "router",
                    new QFilter[]{costTypeFilter, statusFilter});
            for (DynamicObject router  : routerEntrys){
                routerIds.add(router.getLong("router"));
            }
            // 移除只被非A类型工艺路线引用的资源
            Iterator<Object> resIdIterator = resIds.iterator();
            while (resIdIterator.hasNext()){
                Object  resId = resIdIterator.next();
                if (isOnlyRefByNotAType(routerIds, resId)){
                    // 移除
                    resIdIterator.remove();
                }
            }

            // 组装数据
            resMap.put("resourcesByNoRef",    resIds);
            resMap.put("matForResByRef",      materialsForResourcesByRef);
            logger.info("资源快速更新-未被引用的资源：" + resIds);
            logger.info("资源快速更新-已被引用的资源：" + resources + "，引用的工艺路线：" +
                    routerByRef + "，引用的成本BOM及成本BOM设置："
                    + bomByRef);

        }catch (Exception e){
            logger.error("外协资源标准费率价目表快速更新-获取被引用的资源失败，失败原因：" , e);
        }finally {
            // Closes all four DataSets on both the success and the failure path.
            DataSetUtils.colse(new DataSet[]{routers, routerSettings, bomSettings, materialsByNotUseAuxpty});
        }
        return resMap;
    }

    /**
     * 传入的资源在传入的工艺路线中，是否只被非A类型的工艺路线引用
     */
    private boolean isOnlyRefByNotAType(List<Long> routerIds, Object resId) {
        // Both exists checks limit themselves to routers from the cost type's audited settings and
        // to activity entries using this resource.
        QFilter  idFilter          = new QFilter("id", "in", routerIds);
        QFilter  routerFilter      = new QFilter("processentry.actentryentity.actresource", "=",
                Long.parseLong(resId.toString()));
        QFilter  processAFilter    = new QFilter("processtype", "=", "A");
        QFilter  processBCFilter   = new QFilter("processtype", "!=", "A");
        // Example: used only on a type B router gives existsA false and existsBC true, so the
        // result is true and the resource is dropped. Used on both A and B gives false. Used on
        // none gives false, so the resource stays unreferenced.
        boolean existsA  = QueryServiceHelper.exists("cad_router", new QFilter[]{idFilter, routerFilter, processAFilter});
        boolean existsBC = QueryServiceHelper.exists("cad_router", new QFilter[]{idFilter, routerFilter, processBCFilter});

        // 不存在A类型引用且存在非A类型引用
        if (!existsA && existsBC){
            return true;
        }
        return false;
    }
    

    /**
     * 获取选中记录的资源id及未审核的单据编号
     */
    private Map<String, Set<Object>> getResourcesByIds(List<Long> ids) {
        // A single query over the selected ids fills both sets; duplicate resources or bill
        // numbers collapse.
        Map<String, Set<Object>>  resMap = new HashMap<>(4);
        DynamicObjectCollection resourceDyoCol = QueryServiceHelper.query("cad_resourceout",
                "resource.id,billstatus,billno",
                new QFilter[]{new QFilter("id", "in", ids)});

        Set<Object>  resIds   = new HashSet<>(ids.size());
        Set<Object>  billNoIds = new HashSet<>(ids.size());
        resourceDyoCol.forEach(dyo -> {
            resIds.add(dyo.get("resource.id"));
            // Any status other than "C", the audited status used throughout, marks the record's
            // bill number as blocking.
            if (!"C".equals(dyo.getString("billstatus"))) {
                billNoIds.add(dyo.getString("billno"));
            }
        });
        resMap.put("resIds", resIds);
        resMap.put("billNos", billNoIds);
        return resMap;
    }

    /**
     * 获取选中的记录ID
     */
    private List<Long> getSelectedIds() {
        // Returns an empty list when nothing is selected, and never null.
        List<Long>               ids    = new ArrayList<>(10);
        BillList                 billList      = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection          rows  = billList.getSelectedRows();
        if (!CollectionUtils.isEmpty(rows)) {
            rows.forEach(row -> {
                // Primary keys are parsed from their string form; a non-numeric key would make
                // parseLong throw.
                ids.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
            });
        }
        return ids;
    }

    /**
     * 获取当前实体的成本类型ID
     */
    private String getCurrCostTypeId () {
        // Unlike getCacheCostType, this does not fall back to a default: it warns and returns ""
        // when the filter panel has not set a cost type.
        String costTypeId = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。",
                    "ResourceOutListPlugin_7",
                    "macc-cad-formplugin"));
            return "";
        }
        return costTypeId;
    }

    /**
     * 执行采购取价逻辑
     */
    private void doPurPricing() {
        // 校验
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        // 校验卷算不按物料版本计算
        DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(costTypeId), "cad_costtype");
        // Requires isuseversion on the cost type; a cost type that is not found (null) skips this
        // check.
        if(costType != null && !costType.getBoolean("isuseversion")){
            this.getView().showErrorNotification(ResManager.loadKDString("成本类型未启用卷算不按物料版本计算，不能进行采购取价，请检查！", "ResourceOutListPlugin_8", "macc-cad-formplugin"));
            return;
        }
        // The parameter object carries the cost type, user, a single timestamp, the rule and
        // target entities, the view and the cost type currency.
        PurPriceParamDto param = wrapCommonParam(Long.valueOf(costTypeId));
        // A failed check returns here without a message from this method.
        boolean isPass = PurPricingRuleHelper.checkData(param);
        if (!isPass) {
            return;
        }

        // 检查锁
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }

        // Every return inside this try still runs the finally block, which releases the lock taken
        // above.
        try {
            Map<String, PurPriceParamDto> matWithPriceMap = PurPricingRuleHelper.getMatPriceMap(param, SPLIT_1);
            if (matWithPriceMap == null || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。",
                        "ResourceOutListPlugin_9",
                        "macc-cad-formplugin"));
                return;
            }

            // 拆分物料id，用于查询
            Set<Long> matIds = PurPricingRuleHelper.splitMatIds(matWithPriceMap, SPLIT_1);

            // 获取采购取价规则单据数据
            DynamicObject ruleRes = PurPricingRuleHelper.getSinglePurPricingRule(param);
            // 获取资源维护获取对应物料
            Map<String, Long> resMatMap = this.getResToMatMap(ruleRes, matIds);

            // 对应的物料字段无法查询
            if (resMatMap == null) {
                this.getView().showTipNotification(ResManager.loadKDString("采购取价规则中，【资源对应物料字段】请选择相应的物料字段。",
                        "ResourceOutListPlugin_10",
                        "macc-cad-formplugin"));
                return;
            }
            if (resMatMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。",
                        "ResourceOutListPlugin_11",
                        "macc-cad-formplugin"));
                return;
            }

            // 查询采购费率
            Map<Long, DynamicObject> resRateMap = this.getResRateMap(param, resMatMap);

            List<DynamicObject> resRateList = new ArrayList<>(10);
            // 依次取价
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
                String               matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());

                // 从查询过来的参数map中根据物料取出对应的资源
                Long resId = resMatMap.get(matKey);
                // 没有对应资源则跳过
                if (resId == null || resId == 0L) {
                    continue;
                }

                DynamicObject currResRate = resRateMap.get(resId);

                if (currResRate == null) {
                    currResRate = generateNewResRate(param, resId);
                } else {
                    updateCurrResRateByMatPrice(currResRate, param);
                }

                this.fillBillInfo(currResRate, param);
                resRateList.add(currResRate);
            }

            // 若都不存在对应的物料需要进行取价
            if (!resRateList.isEmpty()) {
                // 保存单据
                Object[] objs = SaveServiceHelper.save(resRateList.toArray(new DynamicObject[0]));

                // 收集保存成功的主键
                List<Object> successPks = new ArrayList<>(16);
                for (Object obj : objs) {
                    if (obj instanceof DynamicObject) {
                        successPks.add(((DynamicObject) obj).getPkValue());
                    }
                }
                String opKey = "doprice";
                logger.info(String.format("当前实体：cad_resourceout通过操作%s变更数据条数：%s", opKey, successPks.size()));
                if (successPks.size() > 0) {
                    int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_resourceout", successPks, opKey);
                    logger.info("保存实体：cad_resourceout变更记录成功条数：" + size);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("已取价到最新数据。",
                        "ResourceOutListPlugin_12",
                        "macc-cad-formplugin"));
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。",
                        "ResourceOutListPlugin_11",
                        "macc-cad-formplugin"));
            }
        } finally {
            // 释放锁
            CalcMutexHelper.releaseXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * 填写单据信息
     */
    private void fillBillInfo(DynamicObject resRate, PurPriceParamDto param) {
        // 数据来源
        resRate.set("datasrc", param.getCurrDataSrc());
        // 审核人
        resRate.set("auditor", param.getUserId());
        // 审核时间
        resRate.set("auditdate", param.getCurrTime());
        // 单据状态
        resRate.set("billstatus", "C");
    }

    /**
     * 填写明细信息
     */
    private void setDetailInfo(DynamicObject resRate, PurPriceParamDto param) {
        // 费率二级项目
        resRate.set("subelement", param.getSubelementId());
        // 费率项目
        resRate.set("element", param.getElementId());
        // 计算依据
        resRate.set("calcbasis", param.getCalcbasis());
        // 资源单位
        resRate.set("resourceunit", param.getResourceUnit());

        // The calculation basis is read back after it is set. "001" puts the price into qty and
        // zeroes amount; "002" or "003" put it into amount and zero qty; any other basis leaves
        // both untouched. Example: price 12.5 with basis "001" gives qty 12.5 and amount 0.
        String calcbasis = resRate.getString("calcbasis");
        // 按计算依据将单价写入数量或金额
        if ("001".equals(calcbasis)) {
            resRate.set("qty", param.getCurrMatPrice());
            resRate.set("amount", BigDecimal.ZERO);
        } else if ("002".equals(calcbasis) ||
                "003".equals(calcbasis)) {
            resRate.set("amount", param.getCurrMatPrice());
            resRate.set("qty", BigDecimal.ZERO);
        }
    }

    /**
     * 填写采购取价-更新单价字段
     */
    private void updateCurrResRateByMatPrice(DynamicObject resRate, PurPriceParamDto param) {
        // 填写明细信息
        this.setDetailInfo(resRate, param);
    }

    /**
     * 新生成采购取价资源单据
     */
    private DynamicObject generateNewResRate(PurPriceParamDto param, Long resId) {
        // A fresh object of the target entity; its bill number comes from the entity's code rule,
        // called with an empty string as the last argument.
        DynamicObject resRate = BusinessDataServiceHelper.newDynamicObject(param.getTargetEntity());
        // 获取单据编号
        String billno = CodeRuleServiceHelper.getNumber(param.getTargetEntity(),
                resRate, "");
        // 单据编码
        resRate.set("billno", billno);
        // 成本类型
        resRate.set("costtype", param.getCostTypeId());
        // 币种
        resRate.set("currency", param.getCurrencyId());
        // 单据状态
        resRate.set("billstatus", "A");
        // 资源标准费率对应资源
        resRate.set("resource", resId);
        // 填写明细信息
        this.setDetailInfo(resRate, param);
        // 创建人
        resRate.set("creator", param.getUserId());
        // 创建时间
        resRate.set("createtime", param.getCurrTime());
        return resRate;
    }

    /**
     * 获取物料对应的资源
     */
    private Map<String, Long> getResToMatMap(DynamicObject ruleRes, Set<Long> matIds) {
        // The rule record names which fields on mpdm_resources hold the material, version and
        // auxiliary property; these names are used directly as query field paths.
        String matField = ruleRes.getString("res_mat");
        // 版本、辅助属性字段
        String matVerField = ruleRes.getString("res_matversion");
        String matAuxptyField = ruleRes.getString("res_auxpty");

        // An empty map (not null) means no material field is configured; null is kept for a query
        // that fails.
        if (StringUtils.isEmpty(matField)) {
            // 未设置对应物料字段
            return new HashMap<>();
        }
        StringBuilder resFields = new StringBuilder("id");

        // 1、对应物料字段（必录）
        resFields.append(",").append(matField).append(".masterid AS "+matField);

        // 是否指定版本
        if (StringUtils.isNotEmpty(matVerField)) {
            resFields.append(",").append(matVerField);
        }
        // 是否指定辅助属性
        if (StringUtils.isNotEmpty(matAuxptyField)) {
            resFields.append(",").append(matAuxptyField);
        }

        // Only audited, enabled resources whose material master id is in matIds are returned.
        QFilter resQF = this.getMpdmQf(matField, matIds);
        DynamicObjectCollection resources = null;
        try {
            resources = QueryServiceHelper.query("mpdm_resources",
                    resFields.toString(), new QFilter[]{resQF});
        }catch (RuntimeException e){
            // 资源对应物料字段无法查询
            return null;
        }

        // 将物料和资源id联系起来，物料id#版本id#辅助属性id
        Map<String, Long> resMatMap = new HashMap<>(16);
        if (resources != null) {
            resources.forEach(res -> {
                // Key format is material#version#auxpty, with 0 for each part the rule leaves
                // unset. Example: material master 1001, version field set with value 55, no auxpty
                // field gives "1001#55#0".
                StringBuilder matKey = new StringBuilder();
                // 物料
                matKey.append(res.getLong(matField))
                        .append("#")
                        // 物料版本，若无版本，默认为0
                        .append(StringUtils.isNotEmpty(matVerField) ? res.getLong(matVerField) : 0L)
                        .append("#")
                        // 物料辅助属性，若无辅助属性，默认为0
                        .append(StringUtils.isNotEmpty(matAuxptyField) ? res.getLong(matAuxptyField) : 0L);

                // Resources sharing a key overwrite each other, so the last row queried wins.
                resMatMap.put(matKey.toString(), res.getLong("id"));
            });
        }

        return resMatMap;
    }

    /**
     * 获取物料对应资源过滤条件
     */
    protected QFilter getMpdmQf(String matField, Set<Long> matIds) {
        // The same filter shape as the mpdm_resources query: status "C", enabled, and material
        // master id in the given set.
        QFilter resQF = new QFilter("status", "=", "C");
        resQF.and(new QFilter("enable", "=", true));
        resQF.and(new QFilter(matField + ".masterid", "in", matIds));
        return resQF;
    }

    /**
     * 获取已有的资源标准费率单据
     */
    private Map<Long, DynamicObject> getResRateMap(PurPriceParamDto param, Map<String, Long> resMatMap) {
        // 按成本类型、资源查询
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costtype", "=", param.getCostTypeId()));
        // Looks only at rates of this cost type whose resource is one of the mapped resource ids.
        qfList.add(new QFilter("resource", "in", resMatMap.values()));
        // The primary keys are loaded with a null order and -1 as the last argument, then the full
        // objects are loaded in one call.
        List<Object> resRateIds = QueryServiceHelper.queryPrimaryKeys(param.getTargetEntity(),
                qfList.toArray(new QFilter[0]), null, -1);
        // 加载已有的费率单据
        DynamicObject[] resRates = BusinessDataServiceHelper.
                load(resRateIds.toArray(), EntityMetadataCache.getDataEntityType(param.getTargetEntity()));

        // 资源id和费率单据
        Map<Long, DynamicObject> resAndResRateMap = new HashMap<>(16);

        if (resRates != null && resRates.length > 0) {
            for (int i = 0; i < resRates.length; i++) {
                // Keyed by resource id; if a resource has more than one rate record for the cost
                // type, the last one loaded replaces the earlier ones.
                resAndResRateMap.put(resRates[i].getLong("resource.id"), resRates[i]);
            }
        }

        return resAndResRateMap;
    }

    /**
     * 通用上下文
     */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        param.setUserId(RequestContext.get().getCurrUserId());
        // The time is captured once, so every record written with this parameter carries the same
        // timestamp.
        param.setCurrTime(new Date());
        // 采购取价规则实体
        param.setEntity("cad_purpricingrule_res");
        // 目标实体
        param.setTargetEntity("cad_resourceout");
        // 执行界面
        param.setView(this.getView());

        // The currency comes from the cost type and is used for newly generated rate records.
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);
        return param;
    }

    /**
     * 显示采购取价规则维护详情
     */
    private void showPurPricingRule() {
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        // Only simulated (analog) cost types may have a pricing rule; accounting types are refused
        // with a tip.
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if (!isAnalog) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本类型不能设置取价规则。",
                    "ResourceOutListPlugin_13",
                    "macc-cad-formplugin"));
            return;
        }

        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule_res");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costtype", costTypeId);
        // "purPricingRule" is the action id that closedCallBack checks for the "success" reply.
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        this.getView().showForm(fsp);
    }

    // 双击打开单据也要传入成本类型
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cost type is taken from the record being opened; only if that is empty does the
        // cached list cost type fill in.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);
        // Records under a non-simulated cost type open read-only.
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In F7 lookup mode the filter panel is left as the platform builds it.
        if (listShowParameter.isLookUp()) { // f7查询时
            return;
        }

        // Only the first common filter column on a costtype.* field is rebuilt. Its options become
        // the app's cost types, the first one becomes the required default, and that id seeds the
        // page cache.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }

            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // The old options are cleared before any replacement exists, so with no cost types
            // available the column is left empty and the cache is not seeded.
            listcomitem.clear(); // 清空原下拉列表项

            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes == null || costTypes.isEmpty()) {
                break;
            }

            commonFilterColumn.setComboItems(costTypes);
            ComboItem item = costTypes.get(0);
            commonFilterColumn.setDefaultValue(item.getValue());
            // 必录
            commonFilterColumn.setMustInput(true);

            this.getPageCache().put("CostType", item.getValue());
            break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // Pins the cost type, bill number, resource number and resource name columns; every other
        // column keeps its default.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "billno":
                    column.setFixed(true);
                    break;
                case "resource.number":
                    column.setFixed(true);
                    break;
                case "resource.name":
                    column.setFixed(true);
                    break;
                default:break;
            }
        }

        // Uses the cached cost type to decide on date columns, so it depends on
        // filterContainerInit having seeded the cache.
        PriceHelper.hideDate(this.getPageCache().get("CostType"), args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Both cost type filter fields get the same lookup restriction: the ids of the current
        // app's cost types, or the app-based cost type filter when that list is empty.
        if ("costtype.id".equals(field)
                || "costtype.name".equals(field)) {
            // 成本类型参照过滤
            DynamicObjectCollection costTypes = PriceCommon.getCostTypes(AppIdHelper.getCurAppNum(this.getView()));
            if (!CadEmptyUtils.isEmpty(costTypes)) {
                Set<Long>  costTypeIds = new HashSet<>(16);
                costTypes.forEach(s -> {
                    costTypeIds.add(s.getLong("id"));
                });

                e.addCustomQFilter(new QFilter("id", "in", costTypeIds));
            } else {
                // 只能看到对应核算体系的数据
                e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues =
                args.getSearchClickEvent().getFilterValues();
        // 兼容方案
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            // 若存在普通过滤方案的情况
            List<Map<String, List<Object>>> customfilter =
                    filterValues.get("customfilter");
            // A normal "customfilter" entry takes priority over "schemefilter"; when neither has
            // entries the cache is left unchanged.
            customfilter = customfilter != null ?
                    customfilter : filterValues.get("schemefilter");
            // 若不存在普通过滤方案，直接返回
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            // 获取当前选中的成本类型
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                List<Object> listFieldName = map.get("FieldName");
                // Value and FieldName are read as parallel lists. For costtype.id the value at the
                // same index is cached; for costtype.name the first element of "Id", or of
                // lowercase "id", is cached. Later matches override earlier ones.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("costtype.id")
                            && !CadEmptyUtils.isEmpty(listValue)) {
                        // The cast assumes the filter value arrives as a String.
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

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // In the aca app the list shows only cost types of type "1".
        if("aca".equals(this.getView().getFormShowParameter().getAppId())){
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        List<QFilter> filters = e.getQFilters();
        // The shared helper receives the same filter list and may add to it before the list is
        // queried.
        PriceHelper.filterExpDate(filters);
        //指定排序字段
        e.setOrderBy("resource.number asc,element.name asc,subelement.name asc");

    }

    private String getCacheCostType() {
        // Reads the cached cost type; when it is empty, the first cost type from
        // ElementRelationHelper is used and stored back. It can return null when there is none.
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                this.getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    private String getDefualtSelectCostType() {
        DynamicObject[]  costTypes     = ElementRelationHelper.getCostTypes();
        if (costTypes != null && costTypes.length >= 1) {
            // Only the first returned cost type is used, as the string form of its id.
            return String.valueOf(costTypes[0].getLong("id"));
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reformats qty cells on the rows just bound, before the aca check hides quick update and
        // the date columns are updated for the cached cost type.
        this.updateQtyScale();
        if("aca".equals(this.getView().getFormShowParameter().getAppId())){
            this.getView().setVisible(false,"quickupdate");
        }
        PriceHelper.updateDate((BillList) getControl("billlistap"), this.getPageCache().get("CostType"), "cad_resourceout");
    }

    /**
     * 处理资源数量显示精度对应的单据值
     */
    private void updateQtyScale() {
        // Reworks only the rows on the current list page. One query returns a row per entry, so
        // entityMap ends up with one row per header id while entryMap indexes each entry.
        BillList  billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection allRowCollection = billList.getCurrentListAllRowCollection();
        if (CadEmptyUtils.isEmpty(allRowCollection)) {
            return;
        }
        String fields = "id, calcbasis, qty, amount," +
                " entryentity.id AS entryid," +
                " entryentity.attaqty AS attaqty," +
                " entryentity.attaamt AS attaamt";
        QFilter idQF = new QFilter("id", "in", allRowCollection.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("cad_resourceout", fields,
                new QFilter[]{idQF});
        Map<Long, DynamicObject> entityMap = new HashMap<>();
        Map<Long, DynamicObject> entryMap = new HashMap<>();
        for (DynamicObject col : cols) {
            Long entryid = col.getLong("entryid");
            if (entryid != null && entryid != 0L) {
                entryMap.put(entryid, col);
            }
            entityMap.put(col.getLong("id"), col);
        }
        for (int i = 0; i < allRowCollection.size(); i++) {
            DynamicObject entityCol = entityMap.get(allRowCollection.get(i).getPrimaryKeyValue());
            // Only basis "001" rows are reformatted, because in setDetailInfo that basis keeps the
            // price in qty. Example: qty 3.5000 is shown as 3.5.
            boolean isResource = "001".equals(entityCol.getString("calcbasis"));
            if (isResource) {
                billList.setCellFieldValue("qty", i, entityCol.getBigDecimal("qty").stripTrailingZeros());
                // A row bound to an entry also gets its attaqty cell stripped the same way;
                // header-only rows have no entry key and are skipped.
                Long entryid = (Long) allRowCollection.get(i).getEntryPrimaryKeyValue();
                if (entryid != null && entryid != 0L) {
                    DynamicObject entryCol = entryMap.get(entryid);
                    billList.setCellFieldValue("attaqty", i, entryCol.getBigDecimal("attaqty").stripTrailingZeros());
                }
            }
        }
    }

    /**
     * 自动取价
     */
    private void doAutoPrice() {
        // With no cached cost type the click does nothing, without any message.
        String costtypeId = this.getPageCache().get("CostType");
        if (costtypeId != null) {
            // 校验成本类型-当前属性是否为核算成本
            long   costType  = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(costType, "type");
            // Type "0", an accounting cost type, is refused in the same way as in quick update.
            if ("0".equals(object.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。",
                        "ResourceOutListPlugin_14",
                        "macc-cad-formplugin"));
                return;
            }

            // 获取成本类型下的所有组织
            List<Long>               orgList   = CostTypeHelper.getOrgByCostType(costType);
            // The account list is passed to the service empty.
            List<Long>               accountList = new ArrayList<>(5);
            // The service is called by name with positional arguments: the entity, organizations,
            // accounts, user and cost type. The returned map supplies status, errMsg and count.
            Map<String, Object>            result      = (Map) DispatchServiceHelper.invokeBizService(
                    "macc", "cad", "AutoPricingService",
                    "execute", new Object[]{"cad_resourceout",
                            orgList, accountList, RequestContext.get().getCurrUserId(),
                            costType });
            boolean        status    = (boolean)result.get("status");
            if(!status){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("自动取价过程发生异常，请联系开发人员。%s",
                        "ResourceOutListPlugin_21",
                        "macc-cad-formplugin"), result.get("errMsg")));
            }else {
                // The list is refreshed before the count message is shown; a missing count counts
                // as 0 and shows the no-data notice.
                this.getView().invokeOperation("refresh", OperateOption.create());
                int count = result.get("count") == null ? 0 : (int) result.get("count");
                if(count == 0){
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("没有符合条件的数据。",
                                    "ResourceOutListPlugin_16",
                                    "macc-cad-formplugin"));
                }else {
                    String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。",
                            "ResourceOutListPlugin_17",
                            "macc-cad-formplugin"), count);
                    this.getView().showSuccessNotification(tips);
                }

            }
        }
    }

    /**
     * 修改标准成本、修改单据有效期操作拦截逻辑
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Both operations go through PriceHelper.checkOperation. Only when it returns true is a
        // modal form opened: cad_updatestandcost or cad_seteffectdate, with a matching callback id
        // that closedCallBack answers with a refresh.
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 修改标准成本
            case "updatestandcost":
                // 修改单据有效期
            case "updateeffdate":
                if(PriceHelper.checkOperation(e, this.getView(), "cad_resourceout", getPageCache().get("CostType"), operateKey)){
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> map = new HashMap<>();
                    map.put("costtype", getPageCache().get("CostType"));
                    map.put("entityNum", "cad_resourceout");
                    // The ids come from the operation event rather than from the list selection
                    // that quick update uses.
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(new CloseCallBack(this,
                            "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否同一个物料+辅助属性+资源，存在不同取价规则
     * 返回资源编码和名称
     */
    private String getMulPriceRule(List<Long> ids) {
        // Groups the rows by the string forms of material, auxpty and resource joined with "@",
        // then looks for a group holding two distinct price rules.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices =
                QueryServiceHelper.query("cad_resourceout",
                "material,auxpty,resource,resource.number resourcenumber,resource.name resourcename,pricerule", filters);
        // 没有查询到记录
        if (resOutPrices.isEmpty()) {
            return null;
        }
        // 物料+辅助属性+资源 维度分组
        Map<String, List<DynamicObject>> groups =
                new HashMap<>(resOutPrices.size());
        for (DynamicObject resOutPrice : resOutPrices) {
            String key = resOutPrice.getString("material")
                    + "@"
                    + resOutPrice.getString("auxpty")
                    + "@"
                    + resOutPrice.getString("resource");
            // 存入到维度分组
            groups.computeIfAbsent(key, p -> new ArrayList<>()).add(resOutPrice);
        }
        // 遍历已分组的维度数据
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // 若单个组则继续下个分组循环
            if (CadEmptyUtils.isEmpty(group.getValue())
                    || group.getValue().size() < 2) {
                continue;
            }
            Set<Long> ruleIds =
                    new HashSet<>(group.getValue().size());
            for (DynamicObject value : group.getValue()) {
                ruleIds.add(value.getLong("pricerule"));
                // The result is returned as soon as a second distinct rule appears. Example: rules
                // 5, 5, 7 in one group return on the third row, naming that row's resource.
                if (ruleIds.size() > 1) {
                    return value.getString("resourcenumber")
                            + "/" + value.getString("resourcename");
                }
            }
        }
        return null;
    }

    /**
     * 是否同一个物料+辅助属性+资源，存在多个相同维度组合
     * 返回资源编码和名称
     */
    private String getMulMatKcInfo(List<Long> ids) {
        // Unlike getMulPriceRule, this returns "" rather than null when rows exist but none
        // repeat, and it collects every repeated resource instead of stopping at the first.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices =
                QueryServiceHelper.query("cad_resourceout",
                        "material,auxpty,resource,resource.number resourcenumber,resource.name resourcename,pricerule", filters);
        // 没有查询到记录
        if (resOutPrices.isEmpty()) {
            return null;
        }
        // 物料+辅助属性+资源 维度组合
        Set<String> existMats =
                new HashSet<>(10);
        String msg = "";
        for (DynamicObject resOutPrice : resOutPrices) {
            String key = resOutPrice.getString("material")
                    + "@"
                    + resOutPrice.getString("auxpty")
                    + "@"
                    + resOutPrice.getString("resource");
            // 若重复则进入提示
            if (!existMats.add(key)) {
                // 若存在此资源编码，则继续
                if (msg.contains(resOutPrice.getString("resourcenumber"))) {
                    continue;
                }
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = resOutPrice.getString("resourcenumber")
                            + "/" + resOutPrice.getString("resourcename");
                } else {
                    msg = msg + "、" + resOutPrice.getString("resourcenumber")
                            + "/" + resOutPrice.getString("resourcename");
                }
            }
        }
        return msg;
    }

}
