/*
 * Drives the edit form that ties a router to the products it applies to. It narrows the pick lists
 * for cost type, material, configured code, track number and router. It rebuilds the material
 * entry rows whenever the router, router type or material group changes. The materials shown at
 * load time are kept in the page cache as JSON under a key made from the router id and router
 * type, and later rebuilds merge with or fall back on that snapshot. On save or submit, each row's
 * auxiliary property and unique key are recomputed before blank rows are dropped.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工艺路线适用产品配置 编辑插件
 *
 */
public class CadRouterSettingEditPlugin extends AbstractBillPlugIn {

    /**
     * When false, the next propertyChanged call only sets it back to true and returns;
     * openMatGroup clears it so that resetting the material group does not rebuild the rows.
     */
    private boolean isKeepAutoFill = true;

    @Override
    public void initialize() {
        super.initialize();
        // Clicks on both toolbars go to itemClick, which acts only on mat_batch_add.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addItemClickListeners(new String[]{"entry_item"});
        addListener();
    }


    /**
     * Registers the before-F7 handlers. Each handler reads the current materialentry row when its
     * pick list opens, so the filters follow the row being edited rather than the values at load
     * time.
     */
    protected void addListener() {

        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject[] costTypes = ElementRelationHelper.getModeCostTypes();
            Set<Object> costs = ElementRelationHelper.getCostTypeIds(costTypes);
            // The pick list is limited to the cost types returned by getModeCostTypes; when there
            // are none, an id filter of -1 is used instead of leaving the list unfiltered.
            if (!CadEmptyUtils.isEmpty(costs)) {
                filters.add(new QFilter("id", "in", costs));
            } else {
                filters.add(new QFilter("id", "=", -1L));
            }
            // setQFilters replaces whatever filters the list already had, unlike the
            // configured-code and track-number handlers, which append to the existing list.
            filterParameter.setQFilters(filters);
        });


        BasedataEdit mat = this.getControl("material");
        mat.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            final DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
            // Starts from the material filters for the form's cost type and keeps only materials
            // enabled as products.
            List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, null);
            filters.add(new QFilter("enableproduct", "=", true));
            int index = this.getModel().getEntryCurrentRowIndex("materialentry");
            DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode", index);
            DynamicObject trackNumber = (DynamicObject) this.getModel().getValue("tracknumber", index);
            // With a configured code or track number on the row, the list is narrowed to the
            // materials the helper finds for them, passing 0 for whichever is absent; an empty
            // result leaves that narrowing off.
            if (configuredcode != null || trackNumber != null) {
                Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null ? 0L : configuredcode.getLong("id"), trackNumber == null ? 0L : trackNumber.getLong("id"));
                if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                    filters.add(new QFilter("id", "in", materialBySalOrder));
                }
            }
            filterParameter.setQFilters(filters);
        });


        BasedataEdit configuredCode = this.getControl("configuredcode");
        configuredCode.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            int index = this.getModel().getEntryCurrentRowIndex("materialentry");

            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            // Only a row that already has a material narrows the configured codes, and only when
            // the helper finds codes for it; otherwise the list keeps its existing filters.
            DynamicObject matObj = (DynamicObject) this.getModel().getValue("material", index);
            if (matObj != null) {
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
                if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qList.add(new QFilter("id", "in", configCodeIds));
                }
            }
        });


        BasedataEdit tracknumber = this.getControl("tracknumber");
        tracknumber.addBeforeF7SelectListener(evt -> {
            int index = this.getModel().getEntryCurrentRowIndex("materialentry");
            DynamicObject materialDy = (DynamicObject) this.getModel().getValue("material", index);
            DynamicObject configuredCodeObj = (DynamicObject) this.getModel().getValue("configuredcode", index);
            // A missing material or configured code is passed to the helper as 0.
            Set<Long> ids = ConfigTrackHelper.getTrackNumIds(materialDy == null ? 0L : materialDy.getLong("id"), configuredCodeObj == null ? 0L : configuredCodeObj.getLong("id"));
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // With a configured code chosen, the id filter is added even when ids is empty.
            // Without one, an empty ids set adds no filter, so a row with only a material and no
            // track numbers found sees the unfiltered list.
            if (configuredCodeObj != null) {
                qFilters.add(new QFilter("id", "in", ids));
            } else if (!CadEmptyUtils.isEmpty(ids)) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });


        BasedataEdit router = this.getControl("router");

        router.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // Routers already used by other settings of the same cost type are excluded; when none
            // are used, the list's filters are left as they are.
            List<Long> settingIds = getSettingIdByCostType();
            if (!settingIds.isEmpty()) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "not in", settingIds));
                filterParameter.setQFilters(filters);
            }
        });
    }

    /**
     * 同成本类型下工艺路线不能重复，所以需要过滤同成本类型下已存在的工艺路线
     *
     * @return 同成本类型下其他配置已使用的工艺路线ID
     */
    public List<Long> getSettingIdByCostType() {
        //获取成本类型
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        // The form's own id is excluded, so the router saved on this setting stays selectable
        // while it is edited.
        Long id = (Long) this.getModel().getValue("id");
        // A cost type must already be set on the form, because its id is read directly.
        QFilter costTypeQF = new QFilter("costtype", "=", costType.getLong("id"));
        QFilter idQF = new QFilter("id", "!=", id);
        DynamicObjectCollection routerSettingIds = QueryServiceHelper.query("cad_routersetting", "router", new QFilter[]{costTypeQF, idQF});
        // The router column of each matching setting becomes the returned id list.
        List<Long> idList = DynamicObjectHelper.getIdList(routerSettingIds, "router");
        return idList;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "mat_batch_add":
                openMatGroup();
                break;
            default:
                break;
        }
    }


    /**
     * 物料组批量生成
     */
    private void openMatGroup() {
        // Cleared first, so the propertyChanged raised by the reset below is swallowed and
        // changeMatGroup is not called with null; it is set again after the reset, which raises no
        // change when the group is already empty, so the user's pick is handled.
        isKeepAutoFill = false;
        this.getModel().setValue("matgroup", null);
        isKeepAutoFill = true;
        BasedataEdit matGroup = this.getControl("matgroup");
        if (matGroup != null) {
            // Opens the material group pick list as if it were clicked; the chosen group comes
            // back through propertyChanged as a matgroup change, which merges its materials into
            // the rows.
            matGroup.click();
        }
    }


    /**
     * 获取所有选中的物料
     *
     * @return 物料ID列表
     */
    private Set<Object> getAllMaterialSelected() {
        // A TreeSet drops duplicate material ids and keeps them in natural order; rows without a
        // material are skipped, and an empty entry yields an empty set, never null.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
        if (CadEmptyUtils.isEmpty(entrys)) {
            return new TreeSet<>();
        }
        Set<Object> list = new TreeSet<>();
        entrys.forEach(s -> {
            DynamicObject mat = s.getDynamicObject("material");
            if (mat != null) {
                list.add(mat.getPkValue());
            }
        });
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so each call is handled as a single
        // changed value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // A pending skip is used up here before the property name is checked, whatever property
        // changed.
        if (!isKeepAutoFill) {
            isKeepAutoFill = true;
            return;
        }
        switch (e.getProperty().getName()) {
            case "router":
                changeRouter((DynamicObject) newValue);
                break;
            case "routertype":
                changeRouterType(String.valueOf(newValue));
                break;
            // A new material fills the bizctrl field on rows where it is still empty and refreshes
            // which rows may edit their auxiliary property.
            case "material":
                updateAllBizCtrl();
                EnableAuxprop();
                break;
            case "matgroup":
                changeMatGroup((DynamicObject) newValue);
                break;
            // Picking a configured code fills the row's material and track number from it, while
            // picking a track number fills the configured code.
            case "configuredcode":
                ConfigTrackHelper.setMaterialValueByConfig(this.getView(), this.getModel(), rowIndex);
                ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), rowIndex);
                break;
            case "tracknumber":
                ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), rowIndex);
                break;
            default:
                break;
        }
    }


    /**
     * 修改物料组重新添加到物料集下
     *
     * @param matGroup 物料组
     */
    private void changeMatGroup(DynamicObject matGroup) {
        // Material master ids come from manufacturing info rows whose material control entry
        // points at the group, with status C, enable 1 and a non-null master id.
        Set<Object> groupMatIds = new TreeSet<>();
        if (matGroup != null) {
            QFilter filter = new QFilter("mftcontrolentry.materialcontrol", "=", Long.parseLong(matGroup.getPkValue().toString()));
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            enable.and(QFilter.isNotNull("masterid"));
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid", new QFilter[]{filter, status, enable});
            // A group with no such rows returns here and leaves the current rows untouched, even
            // when cached materials exist.
            if (CadEmptyUtils.isEmpty(rows)) {
                return;
            }
            rows.forEach(s -> {
                groupMatIds.add(s.get("masterid"));
            });
        }
        // The cached snapshot and the group's materials are merged into one sorted set. For
        // example, cache {101, 102} and group {102, 103} give rows 101, 102 and 103, then one
        // blank row from autoAddNewLastEntry.
        Set<Object> formMatIds = getRouterMatCache();
        Set<Object> allSet = new TreeSet<>();
        if (!CadEmptyUtils.isEmpty(formMatIds)) {
            allSet.addAll(formMatIds);
        }
        if (!CadEmptyUtils.isEmpty(groupMatIds)) {
            allSet.addAll(groupMatIds);
        }
        // With nothing to insert, the existing rows are kept rather than cleared.
        if (CadEmptyUtils.isEmpty(allSet)) {
            return;
        }
        this.getModel().deleteEntryData("materialentry");
        batchInsertMaterial(allSet);
        autoAddNewLastEntry();

    }


    /**
     * 修改工艺路线类型
     */
    private void changeRouterType(String routerType) {
        // Rows are cleared before the visibility switch, so type C or an unknown type also leaves
        // the entry empty.
        this.getModel().deleteEntryData("materialentry");
        showOrHideViewItemBy(routerType);

        DynamicObject router = this.getModel().getDataEntity().getDynamicObject("router");
        if (router == null) return;

        // Type A rebuilds the rows from the router itself, type B from the router's material
        // group, and type C keeps them empty; without a router nothing is refilled.
        switch (routerType) {
            case "A":
                updateMaterialEntryBy(router);
                break;
            case "B":
                DynamicObject routerMatGroup = router.getDynamicObject("materialgroup");
                changeMatGroup(routerMatGroup);
                break;
            case "C":
            default:
                break;
        }
    }


    /**
     * 批量插入物料
     *
     * @param collection 物料ID集合
     */
    private void batchInsertMaterial(Collection<Object> collection) {
        // Between beginInit and endInit the model is in init mode, so setting each material does
        // not run the per-row material handling in propertyChanged; the view refresh and the
        // bizctrl fill are done once afterwards instead.
        this.getModel().beginInit();
        for (Object matId : collection) {
            int index = this.getModel().createNewEntryRow("materialentry");
            this.getModel().setValue("material", matId, index);
        }
        this.getModel().endInit();
        this.getView().updateView("materialentry");
        updateAllBizCtrl();
    }


    /**
     * 变更工艺路线（更新物料明细及工艺路线类型）
     */
    private void changeRouter(DynamicObject router) {
        // Clearing the router also clears every material row.
        if (router == null) {
            this.getModel().deleteEntryData("materialentry");
            return;
        }

        updateMaterialEntryBy(router);

        // Copying the router's process type into routertype can raise a routertype change, in
        // which case changeRouterType clears the rows and rebuilds them for that type.
        String processType = router.getString("processtype");
        if (StringUtils.isNotEmpty(processType)) {
            this.getModel().setValue("routertype", processType);
        }
    }


    /**
     * 通过工艺路线更新物料明细
     *
     * @param router 工艺路线
     */
    private void updateMaterialEntryBy(DynamicObject router) {
        // Rows are always cleared first; the cache is then read under the key for the form's
        // current router and type.
        this.getModel().deleteEntryData("materialentry");

        if (router == null) return;

        // 缓存中获取
        Set<Object> mats = getRouterMatCache();
        if (!CadEmptyUtils.isEmpty(mats)) {
            batchInsertMaterial(mats);
        }
        // 主物料
        DynamicObject routerMat = router.getDynamicObject("material");
        // The router's main material is added only when there is no cache at all. A cached empty
        // set, as stored for a router loaded with no rows, is not null and adds nothing. A newly
        // picked router has no snapshot, so its main material, auxiliary property and keycol fill
        // one row.
        if (mats == null && routerMat != null) {

            int index = this.getModel().createNewEntryRow("materialentry");

            this.getModel().setValue("material", routerMat.getPkValue(), index);
            this.getModel().setValue("auxpty", router.getLong("auxproperty.id"), index);
            this.getModel().setValue("keycol", router.getString("keycol"), index);
        }

    }

    private void autoAddNewLastEntry() {
        // The trailing blank row is added only when rows already exist; blank rows are removed
        // again on save by deleteEntryRow.
        int size = this.getModel().getEntryRowCount("materialentry");
        if (size > 0) {
            this.getModel().createNewEntryRow("materialentry");
        }
    }


    /**
     * 变更作业方式
     */
    private void changeBizCtrl(DynamicObject mat, int index) {
        // A missing material clears bizctrl, but an empty helper result keeps the row's old value.
        if (mat == null) {
            this.getModel().setValue("bizctrl", null, index);
        } else {
            String bizCtrlName = BomRouterHelper.getMatBizCtrl(mat);
            if (StringUtils.isNotEmpty(bizCtrlName)) {
                this.getModel().setValue("bizctrl", bizCtrlName, index);
            }
        }
    }


    /**
     * 显示或隐藏工具条按钮及物料面板
     */
    private void showOrHideViewItemBy(String routerType) {
        // An empty argument falls back to the form's router type, which is how afterBindData calls
        // it on load.
        if (StringUtils.isEmpty(routerType)) {
            routerType = this.getModel().getDataEntity().getString("routertype");
        }

        // A hides the batch-add button and shows the material panel, B shows both, C clears the
        // rows and hides the panel, and any other value changes nothing.
        switch (routerType) {
            case "A":
                this.getView().setVisible(false, "mat_batch_add");
                this.getView().setVisible(true, "matflex");
                break;

            case "B":
                this.getView().setVisible(true, "mat_batch_add");
                this.getView().setVisible(true, "matflex");
                break;
            case "C":
                if (this.getModel().getEntryRowCount("materialentry") > 0) {
                    this.getModel().deleteEntryData("materialentry");
                }
                this.getView().setVisible(false, "matflex");
                break;
            default:
                break;
        }
    }


    /**
     * 绑定数据事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 成本类型取自页面参数
        FormShowParameter fsp = getView().getFormShowParameter();
        // The cost type is taken from the custom parameter costtype passed by the opening form.
        this.getModel().setValue("costtype", fsp.getCustomParam(("costtype")));

        showOrHideViewItemBy(null);

        updateAllBizCtrl();

        // The snapshot is taken after the rows are bound and bizctrl is filled, so the cache holds
        // the materials as loaded.
        initRouterMatCache();
        EnableAuxprop();

        // 重新将表单置为未改变
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // After a row is added, its auxiliary property starts locked; a negative current index
            // means no row is selected, and nothing is done.
            case "newentry":
                int i = this.getModel().getEntryCurrentRowIndex("materialentry");
                if (i < 0) {
                    return;
                }
                this.getView().setEnable(Boolean.FALSE, i, "auxpty");
                break;// 新增分录行
            default:
                break;
        }
    }

    /**
     * 处理辅助属性的锁定情况
     */
    private void EnableAuxprop() {
        // Each row's auxiliary property is editable only when its material has isuseauxpty set;
        // rows without a material are locked.
        int rowCount = this.getModel().getEntryRowCount("materialentry");
        if (rowCount >= 0) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
                Boolean isuseauxptyFlag = false;
                if (material != null) {
                    isuseauxptyFlag = material.getBoolean("isuseauxpty");
                }
                this.getView().setEnable(isuseauxptyFlag, i, "auxpty");
            }
        }
    }

    //============================== Router-Material缓存============================

    // 初始化缓存
    private void initRouterMatCache() {
        // Without a router or router type there is no key, and nothing is stored.
        String key = getCacheKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }

        Set<Object> matIds = getAllMaterialSelected();
        // The selected ids are stored as a JSON string, so a load with no rows stores an empty set
        // rather than nothing.
        String jsonData = SerializationUtils.toJsonString(matIds);
        this.getPageCache().put(key, jsonData);
    }

    /**
     * 获取缓存中的物料
     */
    @SuppressWarnings("unchecked")
    private Set<Object> getRouterMatCache() {
        // Returns null, not an empty set, when there is no key or nothing is stored;
        // updateMaterialEntryBy treats those two cases differently.
        String key = getCacheKey();
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        String cache = this.getPageCache().get(key);
        if (StringUtils.isEmpty(cache)) {
            return null;
        }
        return SerializationUtils.fromJsonString(cache, Set.class);
    }

    // 获取Key
    private String getCacheKey() {
        DynamicObject router = this.getModel().getDataEntity().getDynamicObject("router");
        if (router == null) {
            return null;
        }

        String routerType = this.getModel().getDataEntity().getString("routertype");

        if (StringUtils.isEmpty(routerType)) {
            return null;
        }
        // For example, router 1001 with type A gives the key 1001_A, so each router and type pair
        // has its own snapshot.
        return router.getPkValue() + "_" + routerType;
    }


    private void updateAllBizCtrl() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
        if (CadEmptyUtils.isEmpty(entrys)) {
            return;
        }
        // i follows the entry position so each value is written back to the matching model row;
        // only rows with an empty bizctrl are filled.
        int i = 0;
        for (DynamicObject entry : entrys) {
            if (StringUtils.isEmpty(entry.getString("bizctrl"))) {
                changeBizCtrl(entry.getDynamicObject("material"), i);
            }
            i++;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        // Only save and submit recompute the rows; other operations pass through unchanged.
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");
            for (int i = 0; i < materialEntrys.size(); i++) {
                DynamicObject materialEntry = materialEntrys.get(i);
                // The auxiliary property is first replaced by the one CalcDimenHelper derives for
                // the material, and the key below reads it back from the model so that it uses the
                // replaced value.
                this.getModel().setValue("auxpty", CalcDimenHelper.getAffectAuxpty(materialEntry.get("material"), materialEntry.get("auxpty")), i);
                // 重算唯一字段
                Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                // The unique key is built from the material master id, the auxiliary property id
                // (0 when there is none), configured code, track number, project and lot, and is
                // then stored as keycol text and keycolid.
                coEntryKeycolMap.put("material", materialEntry.get("material.masterid"));
                DynamicObject auxpty = (DynamicObject) this.getModel().getValue("auxpty", i);
                coEntryKeycolMap.put("auxproperty", auxpty == null ? 0L : auxpty.getPkValue());
                coEntryKeycolMap.put("configuredcode", materialEntry.get("configuredcode.id"));
                coEntryKeycolMap.put("tracknumber", materialEntry.get("tracknumber.id"));
                coEntryKeycolMap.put("project", materialEntry.get("project.id"));
                coEntryKeycolMap.put("lot", materialEntry.get("lot"));
                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);
                this.getModel().setValue("keycol", calcKey.getKeycol(), i);
                this.getModel().setValue("keycolid", calcKey.getId(), i);
            }
            // Blank rows are removed only after every row, blank ones included, has been given a
            // key.
            deleteEntryRow();
        }
    }


    private void deleteEntryRow() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");
        // With one row or none, nothing is removed, so a lone blank row survives the save.
        if(materialEntrys.size()<=1){
            return;
        }
        // From the last row back, so a deletion shifts no row still to be checked.
        for (int i = materialEntrys.size() - 1; i >= 0; i--) {
            DynamicObject materialEntry = materialEntrys.get(i);
            Object material = materialEntry.get("material");
            Object auxpty = materialEntry.get("auxpty");
            Object configuredcode = materialEntry.get("configuredcode");
            Object tracknumber = materialEntry.get("tracknumber");
            Object project = materialEntry.get("project");
            String lot = (String) materialEntry.get("lot");
            // A row counts as blank only when material, auxiliary property, configured code, track
            // number and project are all null and lot is empty.
            if (material == null && auxpty == null && configuredcode == null && project == null && tracknumber == null && CadEmptyUtils.isEmpty(lot)){
                this.getModel().deleteEntryRow("materialentry", i);
            }
        }
    }


}
