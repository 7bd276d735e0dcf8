/*
 * Drives the cost BOM settings list: toolbar clicks run permission and cost-type checks, then
 * either open a dialog or page or act directly. The page cache key costtype holds the current cost
 * type id, which the refresh, batch update, automatic-rule, delete and quick-update paths read.
 * The refresh, batch-update and automatic-rule clicks return silently when that key is absent.
 * Dialogs for BOM refresh and material-property edits report back to closedCallBack under the
 * action ids refreshBomSetting and updateMatProp, and that is where those actions do their work.
 * Deletion is cancelled when simulated roll-up results exist, and quick update passes status,
 * purchase-price and tracking-number checks before its page opens.
 */
package kd.macc.cad.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.bom.BomSettingService;
import kd.macc.cad.common.helper.CostBomRouteRefreshHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermitItemEnum;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.formplugin.price.PriceCommon;

public class CadBomSettingListPlugin extends CadSettingBaseListPlugin {

    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Used only to record the exception thrown while refreshing BOMs in closedCallBack.
     */
    private final static Log logger = LogFactory.getLog(CadBomSettingListPlugin.class);

    private static String[] leftStr = new String[]{"id", "material", "isenablematerialversion", "auditdate", "type",
            "version", "auxproperty", "configuredcode", "keycol"};

    @Override
    public void initialize() {
        super.initialize();
        // Registers the listener for the two toolbar items handled in itemClick; without it their
        // clicks would not reach this plugin.
        this.addItemClickListeners("syncosttype", "autoexecrule");//新增监听
    }

    @Override
    protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
        // The incoming fields and entity arguments are ignored: the query always reads the id plus
        // the material's enableproduct and enablepur flags from cad_bomsetting.
        fields = "id,material.enableproduct enableproduct,material.enablepur enablepur";
        return super.getBizCtrl(rows, fields, "cad_bomsetting");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();

        // The automatic-execution-rule button stays visible only when the list is opened from the
        // app whose id is sca; every other app id, null included, hides it.
        if (!"sca".equals(appId)) {
            getView().setVisible(false, "autoexecrule");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype": {

                // Checks the current user against a permission item on cad_bomsetting; on false
                // the click ends here with no message from this method.
                boolean isContinue = PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId()
                        , "cad_bomsetting", "47156aff000000ac");
                if (!isContinue) {
                    return;
                }

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // Hands the selected rows, possibly none, to the shared helper that opens the
                // cost-type synchronization view for this entity.
                Util.openSyncCostTypeView(this.getView(), "cad_bomsetting", rows);
                break;
            }

            case "quickupdate":
                // Uses the same permission item as syncosttype and refreshbom, then delegates
                // every further check to showQuickUpdateApply.
                boolean isAllowUpdate = PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId()
                        , "cad_bomsetting", "47156aff000000ac");
                if (!isAllowUpdate) return;

                showQuickUpdateApply();
                break;
            case "refreshbom": {
                //校验权限及成本类型是否为模拟类型
                boolean isRefresh = PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(),
                        "cad_bomsetting", "47156aff000000ac");
                if (!isRefresh) {
                    return;
                }
                String costTypeId = getPageCache().get("costtype");
                if (costTypeId == null)
                    return;
                // getCostType falls back to "0" when the cost type cannot be found, so a missing
                // record fails the check below just like a non-simulated one.
                String costType = this.getCostType(costTypeId);
                // Per the error text, only type "1", the simulated cost type, may refresh BOMs.
                if (!"1".equals(costType)) {

                    String lockErr = ResManager.loadKDString("刷新BOM失败，属性为非模拟类型的成本类型不允许操作刷新BOM。", "CadBomSettingListPlugin_9", "macc-cad-formplugin");
                    this.getView().showErrorNotification(lockErr);
                    return;
                }
                //打开刷新bom设置页面，获取相关参数
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cad_refreshbomsetting");
                fsp.setCaption(ResManager.loadKDString("刷新BOM设置", "CadBomSettingListPlugin_10", "macc-cad-formplugin"));
                // The cost type id is passed as a Long, so the cached string must be numeric here;
                // parseLong throws otherwise.
                fsp.setCustomParam("costTypeId", Long.parseLong(costTypeId));
                fsp.setCustomParam("entity", "cad_bomsetting");

                // The action id refreshBomSetting routes the dialog's returned parameters to the
                // matching case in closedCallBack, where the refresh actually runs.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "refreshBomSetting"));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            }
            case "batchupdate":
                // 批量修改物料属性
                String cacheCostType = getPageCache().get("costtype");
                if (cacheCostType == null) {
                    return;
                }
                // Collects the organizations where the user holds the modify permission item for
                // this list's entity in the current app.
                HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId(), PermitItemEnum.ITEM_MODIFY.getKey());
                if (!rs.hasAllOrgPerm()) {//判断是否有全部组织的修改权限
                    List<Long> hasPermOrgs = rs.getHasPermOrgs();
                    // Without full-org permission, the user may continue only if at least one
                    // permitted org is also a calculation org of the cached cost type; each
                    // failure returns without a message.
                    List<Long> costTypeOrgs = CostTypeHelper.getCalcOrgByCostType(Long.parseLong(cacheCostType));
                    if (CadEmptyUtils.isEmpty(costTypeOrgs))
                        return;
                    // retainAll changes hasPermOrgs in place to the intersection, e.g. permitted
                    // {1,2,3} and cost type orgs {2,5} leave {2}, which lets the action continue.
                    hasPermOrgs.retainAll(costTypeOrgs);
                    if (CadEmptyUtils.isEmpty(hasPermOrgs)) {
                        return;
                    }
                }

                BillList selectBillList = this.getControl("billlistap");
                // Only the bill-level selected rows are checked for emptiness; closedCallBack
                // later reads the selection again when the dialog returns.
                ListSelectedRowCollection selectedRows = selectBillList.getSelectedRows().getBillListSelectedRowCollection();
                if (CadEmptyUtils.isEmpty(selectedRows))
                    return;

                FormShowParameter formShowParam = new FormShowParameter();
                formShowParam.setFormId("cad_matpropmodify");
                // The action id updateMatProp makes closedCallBack apply the chosen material
                // property to the rows still selected at that time.
                formShowParam.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "updateMatProp"));
                formShowParam.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParam);
                break;
            case "autoexecrule":
                //校验是否有自动执行规则设置权限
                boolean isPermission = PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(),
                        "cad_bomsetting", "4730fc9f000031ae");
                if (!isPermission) {
                    return;
                }
                String autocostTypeId = getPageCache().get("costtype");
                if (autocostTypeId == null)
                    return;
                String autocostType = this.getCostType(autocostTypeId);
                if (!"1".equals(autocostType)) {
                    String lockErr = ResManager.loadKDString("操作自动执行规则设置失败，属性为非模拟类型的成本类型不允许操作自动执行规则设置", "CadBomSettingListPlugin_11", "macc-cad-formplugin");
                    this.getView().showErrorNotification(lockErr);
                    return;
                }
                ListShowParameter autoExecRuleFsp = new ListShowParameter();
                autoExecRuleFsp.setBillFormId("cad_autoexecrulesetting");
                autoExecRuleFsp.setCustomParam("costTypeId", Long.parseLong(autocostTypeId));
                // Unlike the refresh dialog, the rule list opens in a new main tab with no close
                // callback, so nothing returns to this plugin.
                autoExecRuleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(autoExecRuleFsp);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if ("delete".equals(key)) {
            // 删除校验该成本类型下数据是否存在卷算结果
            Long costtypeId = Long.parseLong(getPageCache().get("costtype"));
            Object[] listSelectedData = args.getListSelectedData().getPrimaryKeyValues();
            String msg = checkData(costtypeId, listSelectedData);
            // Any non-empty message cancels the whole delete operation for all selected rows, not
            // just the rows it names.
            if (!CadEmptyUtils.isEmpty(msg)) {
                args.setCancel(true);
                this.getView().showTipNotification(msg, 5000);
            }
        }
    }

    /**
     * Returns an empty string when deletion may proceed, otherwise a message listing the numbers
     * of selected settings whose keycol has simulated roll-up results under the cost type.
     */
    private String checkData(Long costtypeId, Object[] listSelectedData) {
        // 选中成本BOM设置的keycol与编码
        DynamicObjectCollection bomSets = QueryServiceHelper.query("cad_bomsetting",
                "number,keycol", new QFilter[]{new QFilter("id", "in", listSelectedData)});
        // Maps keycol to settings number so a result row, which carries only keycol, can be traced
        // back to the number shown to the user.
        Map<String, String> matNumberMap = new HashMap<>(16);
        for (DynamicObject bomSet : bomSets) {
            matNumberMap.put(bomSet.getString("keycol"), bomSet.getString("number"));
        }
        Map<String, String> notDelMatNumberMap = new HashMap<>(16);
        // 要删除的keycol对应的卷算结果
        QFilter filter = new QFilter("costtype", "=", costtypeId);
        filter.and(new QFilter("keycol", "in", matNumberMap.keySet()));
        DynamicObjectCollection results = QueryServiceHelper
                .query("cad_calcsimulationresult", "keycol", new QFilter[]{filter});
        // Several results for the same keycol overwrite one map entry, so each blocked setting is
        // named once.
        for (DynamicObject result : results) {
            String keycol = result.getString("keycol");
            // 记录存在卷算结果的成本BOM设置编码
            notDelMatNumberMap.put(keycol, matNumberMap.get(keycol));
        }
        if (CadEmptyUtils.isEmpty(notDelMatNumberMap))
            return "";
        String tip = ResManager.loadKDString("成本BOM设置【编码：%s】对应的物料存在卷算结果，不能删除",
                "CadBomSettingListPlugin_13", "macc-cad-formplugin");
        StringBuilder number = new StringBuilder();
        for (Map.Entry<String, String> entry : notDelMatNumberMap.entrySet()) {
            String value = entry.getValue();
            number.append(value).append("、");
        }
        // Drops the trailing separator, e.g. entries B001 and B002 build "B001、B002、" and become
        // "B001、B002".
        String numbers = number.substring(0, number.lastIndexOf("、"));
        return String.format(tip, numbers);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        BillList billList = this.getControl("billlistap");
        HashMap<String, Object> returnDataMap;
        switch (e.getActionId()) {
            case "updateMatProp":
                // An empty or null map means the dialog closed without a choice, so no update is
                // made.
                returnDataMap = (HashMap<String, Object>) e.getReturnData();
                if (CadEmptyUtils.isEmpty(returnDataMap))
                    return;

                String matCalcProp = (String) returnDataMap.get("matprop");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // Assumes each selected primary key is a Long; the cast fails for any other key
                // type.
                List<Long> bomSettingIds = rows.stream()
                        .map(row -> (Long) row.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                // The selection read here is the one current when the dialog closes, so changing
                // the selection while it is open changes which settings are updated.
                BomSettingService.updateMatCalcProp(bomSettingIds, matCalcProp);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("批量修改物料卷算属性成功。", "CadBomSettingListPlugin_8", "macc-cad-formplugin"));
                this.getView().invokeOperation("refresh");
                break;
            case "refreshBomSetting":
                HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
                if (returnData == null) {
                    return;
                }
                String materialStr = (String) returnData.get("material_tag");
                Long manuorgId = (Long) returnData.get("manuorgId");
                Long calorg = (Long) returnData.get("calorgId");
                Boolean isRefreshNewMat = (Boolean) returnData.get("refreshNewMat");
                Boolean refreshMatAttr = (Boolean) returnData.get("refreshMatAttr");
                String costTypeId = getPageCache().get("costtype");
                // Manufacturing org, material filter and the two flags may be null and are passed
                // on as they are; only the calculation org and cost type are required.
                if (calorg == null || costTypeId == null) {
                    return;
                }
                try {
                    // The mutex is keyed by entity, cost type id and operation, so two refreshes
                    // of the same cost type cannot run together while other cost types stay
                    // unaffected.
                    boolean isSuccess = MutexHelper.enableReentrant("cad_bomsetting", costTypeId, "refreshbom");
                    if (isSuccess) {

                        StringBuilder str = new StringBuilder();
                        // Takes the lock before loading materials, so the whole material lookup
                        // and refresh run under it; a refresh that took it first keeps it.
                        if (!MutexHelper.require("cad_bomsetting", costTypeId, "refreshbom", true, str)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("该成本类型正在进行刷新成本BOM，请稍后执行",
                                    "CadBomSettingListPlugin_1", "macc-cad-formplugin"));
                            return;
                        }
                        Set<Long> materialIds = CostBomRouteRefreshHelper.getMaterialIds(calorg, materialStr, "cad_costbom");
                        AtomicInteger size = new AtomicInteger();
                        // Refreshes in chunks of at most 100000 material ids, e.g. 250000 ids
                        // produce calls of 100000, 100000 and 50000, and the AtomicInteger sums
                        // the counts across chunks.
                        Lists.partition(new ArrayList<>(materialIds), 100000).forEach(materialIdList -> {

                            int count = CostBomRouteRefreshHelper.refreshBom(calorg, manuorgId,
                                    Long.parseLong(costTypeId), new HashSet<>(materialIdList), isRefreshNewMat, refreshMatAttr);
                            size.addAndGet(count);
                        });
                        MutexHelper.release("cad_bomsetting", "refreshbom", costTypeId);
                        // The list reloads only when at least one BOM was refreshed, yet the
                        // success message is shown even when the count is zero.
                        if (size.get() > 0) {
                            billList.refresh();
                        }
                        this.getView()
                                .showSuccessNotification(
                                        ResManager.loadKDString("成功刷新成本BOM", "CadBomSettingListPlugin_2", "macc-cad-formplugin"));
                    } else {
                        // Reached when enableReentrant returns false, which this code treats as
                        // another refresh already holding the lock for this cost type.
                        String lockErr = ResManager.loadKDString("该成本类型正在进行刷新成本BOM，请稍后执行",
                                "CadBomSettingListPlugin_1", "macc-cad-formplugin");
                        this.getView().showErrorNotification(lockErr);
                        return;
                    }
                } catch (Exception ex) {
                    logger.error("刷新BOM报错。错误信息：", ex);
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("刷新BOM报错：%s", "CadBomSettingListPlugin_3", "macc-cad-formplugin"), ex.toString()));
                    // On any exception the error is logged, shown with the exception text and the
                    // lock released, so a later refresh of this cost type is not blocked.
                    MutexHelper.release("cad_bomsetting", "refreshbom", costTypeId);
                }
                break;
            default:
                break;
        }
    }

    protected String getBillEntityId() {
        // Returns the data entity name of the list model; batch update uses it as the entity for
        // the permission lookup.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            // Matches columns by their toString value and pins cost type name, number, material
            // number and material name so they stay in place when scrolling sideways.
            switch (column.toString()) {

                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "number":
                    column.setFixed(true);
                    break;
                case "material.number":
                    column.setFixed(true);
                    break;
                case "material.name":
                    column.setFixed(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Quick update checks run in order and the first failure shows a tip and stops: accounting
     * cost type, empty selection, unaudited or disabled rows, missing purchase price, then mixed
     * tracking numbers.
     */
    private void showQuickUpdateApply() {
        Long costtypeId = Long.parseLong(getPageCache().get("costtype"));
        DynamicObject costType = CostTypeHelper.getCostType(costtypeId, "type");
        // Per the tip text, type "0" is an accounting cost type; unlike getCostType, a missing
        // cost type is not handled here.
        if ("0".equals(costType.getString("type"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。",
                            "CadBomSettingListPlugin_4", "macc-cad-formplugin"));
            return;
        }

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要同步成本类型的数据。",
                            "CadBomSettingListPlugin_14", "macc-cad-formplugin"));
            return;
        }

        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }

        List<QFilter> statusEnableQf = new ArrayList<>(16);
        statusEnableQf.add(new QFilter("id", "in", ids));
        // A single match is enough to block: any selected setting whose status is not C or whose
        // enable flag is 0.
        statusEnableQf
                .add(new QFilter("status", "!=", "C").or(new QFilter("enable", "=", "0")));
        boolean checkStatusAndEnable = QueryServiceHelper.exists("cad_bomsetting",
                statusEnableQf.toArray(new QFilter[0]));
        if (checkStatusAndEnable) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("快速更新失败，存在未审核或禁用的成本BOM设置。",
                            "CadBomSettingListPlugin_6", "macc-cad-formplugin"));
            return;
        }
        // 物料在成本类型下是否存在外购价
        if (isAllowUpdate(costtypeId, ids)) {
            return;
        }
        // 查询跟踪号
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "tracknumber", filters);
        List<Long> trackIds = new ArrayList<>(bomSettings.size());
        for (DynamicObject bomSetting : bomSettings) {
            Long trackId = bomSetting.getLong("tracknumber");
            if (!CadEmptyUtils.isEmpty(trackId))
                trackIds.add(trackId);
        }
        // 同时包含有跟踪号和无跟踪号的物料不允许更新
        if (!CadEmptyUtils.isEmpty(trackIds) && trackIds.size() != ids.size()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不支持既包含有跟踪号的物料，又包含无跟踪号的物料进行快速更新。",
                            "CadBomSettingListPlugin_12", "macc-cad-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_quickapplyupdate");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("costtype", costtypeId.toString());
        formShowParameter.setCustomParam("sourcePage", "bomSetting");
        // Passes the raw primary keys together with the cost type id as a string and a source
        // marker, so the opened page knows which settings and which origin it serves.
        formShowParameter.setCustomParam("ids", ids);
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The entity name is cached before the superclass handler runs, so anything that handler
        // does during this click can read it.
        this.getPageCache().put("EntityName", "cad_bomsetting");
        super.beforeItemClick(evt);
    }

    /**
     * 获取成本类型属性，查不到成本类型时返回"0"
     *
     * @param costTypeId
     * @return String 成本类型属性
     */
    private String getCostType(String costTypeId) {
        // Long.valueOf expects a numeric id; callers pass only the non-null cached cost type
        // string.
        DynamicObject type = CostTypeHelper.getCostType(Long.valueOf(costTypeId), "type");
        if (type == null)
            return "0";
        return type.getString("type");
    }

    /**
     * 成本BOM没有外购价不允许更新，不允许时返回true
     */
    private boolean isAllowUpdate(Long costTypeId, List<Object> bomSettingIds) {
        String selectedFields = "number,material.id material";
        // Only audited, enabled settings not marked isdowncalc are checked; other selected
        // settings cannot cause a block here.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", bomSettingIds),
                new QFilter("isdowncalc", "=", Boolean.FALSE), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObjectCollection bomSetting = QueryServiceHelper.query("cad_bomsetting", selectedFields,
                filters);
        if (CadEmptyUtils.isEmpty(bomSetting))
            return false;
        Set<Long> matIds = new HashSet<>(16);
        bomSetting.forEach(p -> matIds.add(p.getLong("material")));

        filters = new QFilter[]{new QFilter("costtype", "=", costTypeId), new QFilter("material", "in", matIds),
                new QFilter("billstatus", "=", "C")};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "material.id material",
                filters);
        // The set is reused: after clear it holds only the materials having an audited purchase
        // price under the cost type.
        matIds.clear();
        purPrices.forEach(p -> matIds.add(p.getLong("material")));

        StringBuilder sb = new StringBuilder();
        for (DynamicObject bomSet : bomSetting) {
            if (matIds.contains(bomSet.getLong("material")))
                continue;
            // The separator goes before each number, so substring(1) later removes the leading
            // one, e.g. "、B001、B003" becomes "B001、B003".
            sb.append("、");
            sb.append(bomSet.getString("number"));
        }
        if (sb.length() == 0)
            return false;
        this.getView().showTipNotification(String.format(ResManager.loadKDString("成本BOM设置单据编号：%s 没有外购价，不允许更新。",
                "CadBomSettingListPlugin_7", "macc-cad-formplugin"), sb.substring(1)));
        return true;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider is set before delegating to the superclass, and its override makes
        // isOnlyPK4SelectedAllRows return true.
        args.setListDataProvider(new ListDataProvider() {
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });

        super.beforeCreateListDataProvider(args);
    }

}
