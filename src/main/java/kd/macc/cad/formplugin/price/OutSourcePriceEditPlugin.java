/*
 * Form plugin for the outsourcing price bill. It narrows each lookup (F7) field's selection list
 * according to values already on the form, and keeps dependent fields in step when a field
 * changes. These fields include currency, element and sub-element, configured code and track
 * number. Binding sets up defaults in two stages. beforeBindData decides the price rule and
 * whether supplier info is shown. afterBindData applies a caller-supplied cost type, locks fields,
 * hides toolbar buttons and picks a default element. Most list filters read the current cost type
 * and material, so their results depend on what the user filled in first.
 */
package kd.macc.cad.formplugin.price;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

/**
 * 委外价格维护表单插件
 */
public class OutSourcePriceEditPlugin extends AbstractBillPlugIn {

    /**
     * Element type code used both to restrict the element list and as the fallback sub-element
     * filter; extended sub-elements use the opposite test (type != TYPE). setDefaultElement
     * repeats the same literal instead of using this constant.
     */
    private static final String TYPE = "005";

    /**
     * Registers one before-F7 listener per lookup field. Each listener runs every time its list
     * opens, so filters are rebuilt from the current model values rather than cached.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 成本类型
        BasedataEdit costTypeCtrl = (BasedataEdit) this.getControl("costtype");
        // Cost type list excludes records whose type is "1"; setFilter replaces any filter already
        // on the list parameter.
        costTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("type", "not in", "1"));
        });

        // 物料
        BasedataEdit materialCtrl = (BasedataEdit) this.getControl("material");
        // Material list is built up in stages and can stop early at any stage. Outsource-enabled
        // and the all-org flag are always applied. The cost type's create-org base data filter is
        // next. A material set derived from configured code and/or track number is last.
        materialCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            fParameter.setCustomParam("isShowAllNoOrg", "true");
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Added before the cost type check, so this restriction stays on the list even when
            // the method shows the message and returns.
            qList.add(new QFilter("enableoutsource", "=", true));

            // 管控组织
            DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
            // Without a cost type there is no org to scope materials to, so the user is prompted
            // and the remaining filters are skipped.
            if (dyCostType == null) {
                this.getView().showMessage(ResManager.loadKDString("请先选择“成本类型”。",
                    "OutSourcePriceEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                return;
            }
            Long orgId = dyCostType.getDynamicObject("createorg").getLong("id");
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            if (baseDataFilter != null) {
                qList.add(baseDataFilter);
            }

            // 配置代码和跟踪号
            DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
            DynamicObject trackNumber = (DynamicObject) this.getModel().getValue("tracknumber");

            // Neither configured code nor track number chosen: no further restriction beyond org
            // and outsourcing.
            if (configuredcode == null && trackNumber == null) {
                return;
            }

            // A missing value is passed as 0L, e.g. configured code 42 with no track number calls
            // getMaterialBySalOrder(42, 0).
            Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null ? 0L : configuredcode.getLong("id"),
                    trackNumber == null ? 0L : trackNumber.getLong("id"));
            // An empty result adds no id filter, so the list falls back to org and outsourcing
            // filtering instead of showing nothing.
            if (CadEmptyUtils.isEmpty(materialBySalOrder)) {
                return;
            }
            qList.add(new QFilter("id", "in", materialBySalOrder));
        });

        // 物料描述版本
        BasedataEdit matVersion = (BasedataEdit) this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Description versions are limited to the chosen material; with no material the list
            // opens unfiltered.
            DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
            if (mat == null) {
                return;
            }
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("material", "=", mat.getPkValue()));
        });

        // 配置代码
        BasedataEdit configuredCode = (BasedataEdit) this.getControl("configuredcode");
        configuredCode.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Configured codes are limited to those linked to the chosen material; with no
            // material, or no linked codes, no id filter is added.
            DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
            if (mat == null) {
                return;
            }
            List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(mat.getLong("id")));
            if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                qList.add(new QFilter("id", "in", configCodeIds));
            }
        });

        // 跟踪号
        BasedataEdit tracknumber = (BasedataEdit) this.getControl("tracknumber");
        tracknumber.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();

            DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
            DynamicObject configuredCodeObj = (DynamicObject) this.getModel().getValue("configuredcode");
            // Missing material or configured code is passed as 0L to getTrackNumIds.
            Set<Long> ids = ConfigTrackHelper.getTrackNumIds(
                mat == null ? 0L : mat.getLong("id"),
                configuredCodeObj == null ? 0L : configuredCodeObj.getLong("id")
            );
            // With a configured code chosen, the id filter is applied even if ids is empty, so the
            // list can come up empty. Without one, an empty set adds no filter and every track
            // number is offered.
            if (configuredCodeObj != null) {
                qList.add(new QFilter("id", "in", ids));
            } else if (!CadEmptyUtils.isEmpty(ids)) {
                qList.add(new QFilter("id", "in", ids));
            }
        });

        // 要素
        BasedataEdit elementCtrl = (BasedataEdit) this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("type", "=", TYPE));
        });

        // 子要素
        BasedataEdit subElementCtrl = (BasedataEdit) this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Reads the element on the same entry row the lookup was opened from, so each row
            // filters independently.
            DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
            if (element == null) {
                showParameter.getListFilterParameter().setFilter(new QFilter("type", "=", TYPE));
            } else {
                // With an element chosen, only sub-elements linked to it under the cost type's
                // element type are offered. getSubElement returns an empty set when cost type or
                // links are missing, which leaves nothing to pick.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
            }
        });

        // 拓展子要素
        BasedataEdit extSubElement = (BasedataEdit) this.getControl("extsubelement");
        extSubElement.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // setFilter replaces earlier filters first; the not-in filter below is then added to
            // the list's QFilters so both apply together.
            showParameter.getListFilterParameter().setFilter(new QFilter("type", "!=", TYPE));

            // 分录数据，过滤掉分录里已选的拓展子要素
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Collects the extended sub-element ids already used across all entry rows, so the
            // same one cannot be picked twice.
            Set<Long> extSubElementIds = entryEntity.stream()
                    .map(s -> s.getLong("extsubelement.id"))
                    .collect(Collectors.toSet());

            if (!CadEmptyUtils.isEmpty(extSubElementIds)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", extSubElementIds));
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Status comes from the show parameter, so an opened existing bill follows the else branch
        // even when edited.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new bill always gets the manual price rule, locked, and supplier info hidden.
        if (OperationStatus.ADDNEW.equals(status)) {

            // 价格规则设为手工录入，且不可编辑
            this.getView().setEnable(false, "pricerule");
            this.getModel().setValue("pricerule", PriceRuleConstants.OUTPRI_MANUALLY_ID);
            this.getView().setVisible(false, "supplierinfo");
        } else {
            // Existing bills keep their stored rule; supplier info is shown only when that rule is
            // not the manual one.
            long id = this.getModel().getDataEntity().getLong("pricerule.id");

            // 价格规则为手工录入时，供应商信息不显示
            if (id == PriceRuleConstants.OUTPRI_MANUALLY_ID) {
                this.getView().setVisible(false, "supplierinfo");
            } else {
                this.getView().setVisible(true, "supplierinfo");
            }
        }
        // Runs for both new and existing bills, after the price rule is settled.
        effectDateEnable();
    }

    // 控制生效日期字段
    private void effectDateEnable() {
        // Shared helper decides whether the effective date field can be edited, using the
        // "cad_outsourceprice" entity key. It is called again after every field change that could
        // affect that decision.
        PriceHelper.effectDateEnable(this.getView(), this.getModel(), "cad_outsourceprice");
    }

    /**
     * Fills the row's extended element from the element-detail link of its extended sub-element,
     * or clears it when the sub-element is cleared.
     */
    private void setExtElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Guard against an empty change set; only the first change is used.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        DynamicObject row = changeData.getDataEntity();
        DynamicObject extSubElement = row.getDynamicObject("extsubelement");
        int seq = row.getInt("seq");
        // seq is 1-based while setValue takes a 0-based row index, e.g. seq 3 writes to row 2.
        int rowIndex = seq - 1;
        if (extSubElement == null) {
            this.getModel().setValue("extelement", null, rowIndex);
            return;
        }
        QFilter subIdFilter = new QFilter("subelement", "=", extSubElement.getLong("id"));
        // Takes a single link row; if no link exists, extelement keeps its previous value rather
        // than being cleared.
        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", subIdFilter.toArray());

        if (elementDetail != null) {
            this.getModel().setValue("extelement", elementDetail.getLong("element.id"), rowIndex);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // 保存和提交后刷新 keycol 字段
        if (("save".equals(operateKey)) || ("submit".equals(operateKey))) {
            // keycol is refreshed from the model only after save or submit, so any change to it
            // made during those operations shows up on screen.
            this.getView().updateView("keycol");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Field keys are upper-cased, so the match below is case-insensitive. The first entry of
        // the change set is read before the switch and must exist.
        String name = e.getProperty().getName().toUpperCase();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (name) {
            case "COSTTYPE":
                bindCurrency();
                return;
            case "MATERIAL":

                // 控制物料的辅助属性和物料描述版本
                Util.ctrlVerAndAuxpty(this.getView());
                // Refreshes the outsourcing label from the new material's enableoutsource flag.
                setEableOutSource();
                // 成本类型不可使用物料描述版本，则该字段不可见
                DynamicObject costtype = (DynamicObject) getModel().getValue("costtype");
                // With no cost type the id 0L is checked. The version field is only hidden here,
                // never made visible again by this branch.
                if (!CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costtype) ? 0L : costtype.getLong("id"))) {
                    this.getView().setVisible(Boolean.FALSE, "matversion");
                }

                // 物料字段发生变化时，校验字段显示
                effectDateEnable();
                // 物料清空时，配置代码和跟踪号需要清空
                if (newValue == null) {
                    // Clearing the material also clears configured code and track number, because
                    // both filter lists depend on the material.
                    this.getModel().setValue("configuredcode", null);
                    this.getModel().setValue("tracknumber", null);
                }
                return;
            case "ELEMENT":
                setDefaultSubElement(e);
                return;
            case "SUBELEMENT":
                setElement(e);
                return;
            case "EXTSUBELEMENT":
                setExtElement(e);
                return;
            case "CONFIGUREDCODE":
                // A new configured code drives material and track number through the helper, then
                // the effective date rule is re-evaluated.
                ConfigTrackHelper.setMaterialValueByConfig(this.getView(), this.getModel(), null);
                ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), null);

                effectDateEnable();
                return;
            case "TRACKNUMBER":
                // A new track number back-fills the configured code.
                ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), null);
                effectDateEnable();
                return;
            case "LOT":
            case "PROJECT":
            case "AUXPTY":
                // 批号、项目、辅助属性字段发生变化时，校验字段显示
                effectDateEnable();
                return;
            case "PRICEEFFECTDATE":
                // Copies the price effective date into effectdate so both fields hold the same
                // date.
                this.getModel().setValue("effectdate", this.getModel().getDataEntity().getDate("priceeffectdate"));
                return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A caller may open the form with a "CostType" custom parameter; when it is present, the
        // cost type is fixed for this form.
        Object costType = fsp.getCustomParam("CostType");
        if (costType != null) {
            this.getModel().setValue("costtype", costType);
            this.getView().setEnable(false, new String[] {"costtype"});
            bindCurrency();
            // Recalculated here because the preset cost type may come with a material already on
            // the bill.
            setEableOutSource();
            // 重置数据状态
            this.getModel().setDataChanged(false);
        }
        // 控制物料的辅助属性和物料描述版本
        Util.ctrlVerAndAuxpty(this.getView());
        // When PriceCommon reports the given cost type, every edit and workflow button is hidden.
        // The parameter is cast to String, so a null parameter reaches the check as null.
        if (PriceCommon.isCalcCostType((String) costType)) {
            this.getView().setVisible(false,
                    new String[] {"bar_new", "bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "bar_submitandnew"});
        }

        // 成本类型不可使用物料描述版本，则该字段不可编辑且非必录
        DynamicObject costTypeDy = (DynamicObject) getModel().getValue("costtype");

        // Only a known cost type that does not use description versions makes the field read-only
        // and optional; without a cost type nothing changes.
        if (!CadEmptyUtils.isEmpty(costTypeDy) && !CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"matversion"});
            BasedataEdit matversion = (BasedataEdit) this.getView().getControl("matversion");
            matversion.setMustInput(false);
        }

        // Runs on every bind, including existing bills.
        setDefaultElement();
        // 设置字段可见性
        PriceHelper.setVisibleField(this.getModel().getDataEntity().getLong("costtype.id"), this.getView());
    }

    private void setDefaultElement() {
        // Looks up every element record that has type "005", status "C" and enable "1".
        QFilter qFilter = new QFilter("type", "=", "005");
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        List<Object> elementIds = QueryServiceHelper.queryPrimaryKeys("cad_element", qFilter.toArray(), null, -1);
        if (!CadEmptyUtils.isEmpty(elementIds)) {
            // A default is chosen only when exactly one element matches; with none or several,
            // element is left untouched.
            if (elementIds.size() == 1) {
                //当要素主数据中只存在一条数据时，则将该数据带入成本要素
                this.getModel().setValue("element", elementIds.get(0));
            }
        }
    }

    /**
     * Picks the default sub-element for the row whose element just changed, looking only among
     * sub-elements linked to that element under the element's own type.
     */
    private void setDefaultSubElement(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject ele = (DynamicObject) this.getView().getModel().getValue("element", rowIndex);
        // Clearing the element leaves the sub-element as it was.
        if (ele == null) {
            return;
        }
        long elementId = ele.getLong("id");
        //查询要素所属要素类型
        QFilter qfElement = new QFilter("id", "=", elementId);
        DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id", qfElement.toArray());
        // Element type is read from the element record itself, unlike getSubElement, which takes
        // it from the cost type.
        long elementTypeId = dyElement.getLong("elementtype.id");
        //查询要素下的子要素
        qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[] {qfElement, qfElementType});
        if (dyElementRelation == null) {
            return;
        }
        //要素关联的子要素
        Set<Long> eleIds = new HashSet<>();
        for (DynamicObject subElement : dyElementRelation) {
            eleIds.add(subElement.getLong("subelement"));
        }
        //查询默认的子要素
        QFilter qfDefault = new QFilter("defaultvalue", "=", true);
        QFilter qfSubElement = new QFilter("id", "in", eleIds);
        // Among the linked sub-elements, takes one marked defaultvalue; if none is marked, the
        // row's sub-element stays unchanged.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id", new QFilter[] {qfSubElement, qfDefault});
        if (dySubElement != null) {
            this.getView().getModel().setValue("subelement", dySubElement.getLong("id"), rowIndex);
        }
    }

    /**
     * Reverse of setDefaultSubElement: choosing a sub-element back-fills the element on the same
     * row from the first element-detail link found, without any element type check.
     */
    private void setElement(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");
        //查询子要素所属要素
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] {qfSubElement});
        if (dySubElement != null) {
            this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
        }
    }

    private void bindCurrency() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        // Currency always follows the cost type's currency; with no cost type the current currency
        // is kept.
        this.getModel().setValue("currency", costType.getLong("currency.id"));
    }

    /**
     * businessctrl shows the localized outsourcing label only when the material has
     * enableoutsource set; it is set to null when the flag is false or no material is chosen.
     */
    private void setEableOutSource() {
        Boolean enableOut = false;
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (material != null) {
            enableOut = material.getBoolean("enableoutsource");
        }
        this.getModel().setValue("businessctrl", enableOut == true? ResManager.loadKDString("可委外", "OutSourcePriceEditPlugin_1", "macc-cad-formplugin", new Object[0]) : null);
    }

    /**
     * 获取对应要素类型和要素的子要素Id
     *
     * @param elementId 要素主键
     * @return 子要素主键列表
     */
    private Set<Long> getSubElement(long elementId) {
        // Always returns a non-null set, empty when the cost type is missing, the cost type record
        // cannot be read, or no links exist.
        Set<Long> subElementIds = new HashSet<>();
        DynamicObject costType = (DynamicObject) getModel().getValue("costtype");
        if (costType == null) {
            return subElementIds;
        }

        Long costTypeId = costType.getLong("id");

        //成本类型找要素类型
        QFilter qfCostTypeId = new QFilter("id", "=", costTypeId);
        // The element type comes from the stored cost type record, so sub-elements are limited
        // both to the element and to that type. For example, element 10 under element type 3 only
        // yields links whose element is 10 and whose elementtype is 3.
        DynamicObject dyCostType = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id", new QFilter[] {qfCostTypeId});
        if (dyCostType == null) {
            return subElementIds;
        }
        long elementTypeId = dyCostType.getLong("elementtype.id");

        //要素类型/要素对应的子要素
        QFilter qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[] {qfElement, qfElementType});
        if (elementDetail.size() == 0) {
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

}
