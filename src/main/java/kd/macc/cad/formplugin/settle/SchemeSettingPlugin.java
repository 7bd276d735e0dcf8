/*
 * Backs a settlement scheme setting form by keeping its settle item rows consistent and handing
 * scheme list work to QuerySchemeHolder. Choosing a settle item copies its manual-confirm flag and
 * default parameter from the stored item. Turning on the parallel flag is reverted unless both the
 * row's item and the previous row's item allow parallel runs. Saving, deleting, adding, resetting
 * and clicking a scheme row each call the holder on the current view, and each F7 picker is
 * narrowed by step name or application. The page-cache key "isclose" links beforeClosed and
 * confirmCallBack so that a confirmed exit is not asked again.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Listens to its own grid row clicks and to cost account F7 opening, besides the form events it
 * overrides.
 */
public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    private static final String SAVE_SCHEME_OP_KEY = "savescheme";
    private static final String DELETE_SCHEME_OP_KEY = "deletescheme";
    private static final String ADD_SCHEME_OP_KEY = "addscheme";
    /**
     * Compared with the operate key in afterDoOperation to trigger a scheme reset through the
     * holder.
     */
    private static final String RESET_SCHEME_OP_KEY = "resetcheme";

    /**
     * Grid of saved schemes; its row clicks load a scheme and its selection decides what the
     * delete operation acts on.
     */
    private String schemeEntryKey = "scheme_entry";
    private static final String BUTTONAP_KEY = "buttonap";
    private static final String CALCPARAM = "calcparam";
    private static final String PARALLEL = "parallel";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is read, and the new value is expected to be a settle item
        // object whose id is used to re-read the stored item; a cleared item changes nothing else.
        if ("settleitem".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Object newValue = changeData[0].getNewValue();
            if (newValue == null) {
                return;
            }
            Long id = (Long) ((DynamicObject) newValue).getPkValue();
            QFilter idQFilter = new QFilter("id", "=", id);
            // Copies the item's own default parameter and manual-confirm setting onto the form so
            // they start from the item's values.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_settleitem","mannulconfirm,defaultparam_tag" , new QFilter[]{idQFilter});
            getModel().setValue("defaultparam_tag", dynamicObject.get("defaultparam_tag"));
            getModel().setValue("mannulconfirm", dynamicObject.get("mannulconfirm"));
        } else if (PARALLEL.equals(name) && Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
            parallel();
        }
    }

    /**
     * Uses the first selected row of subentryentity. Parallel is allowed only if this row's settle
     * item and the one in the row above both have parallel set; a row without an item allows none,
     * and row 0 has no row above, so only its own item counts. Example: row 2's item allows it but
     * row 1's does not, so backParallel is false and the flag is reset.
     */
    private void parallel() {
        EntryGrid entryGrid = (EntryGrid) getControl("subentryentity");
        int selectRows = entryGrid.getSelectRows()[0];
        DynamicObjectCollection subentryentity = this.getModel().getEntryEntity("subentryentity");
        DynamicObject settleItem = (DynamicObject) subentryentity.get(selectRows).get("settleitem");
        boolean parallel = settleItem != null && settleItem.getBoolean("parallel");
        boolean backParallel = true;
        if (selectRows > 0) {
            DynamicObject backSettleItem = (DynamicObject) subentryentity.get(selectRows - 1).get("settleitem");
            backParallel = backSettleItem != null && backSettleItem.getBoolean("parallel");
        }
        if (!parallel || !backParallel) {
            boolean dataChanged = getModel().getDataChanged();
            getModel().setValue("parallel", Boolean.FALSE);
            // Keeps the dirty flag as it stood before the automatic revert, so earlier unsaved
            // edits are still reported on close.
            getModel().setDataChanged(dataChanged);
            getView().showErrorNotification(ResManager.loadKDString("此执行项和上一步不能并行。",
                    "SchemeSettingPlugin_6","macc-cad-formplugin",new Object[0]));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new form fills the scheme list from the holder.
        QuerySchemeHolder holder = new QuerySchemeHolder(getView());
        holder.initSchemesList();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化默认的方案数据
        QuerySchemeHolder holder = new QuerySchemeHolder(getView());
        holder.setDefaultScheme();
        // Loading the default scheme changes the model, so the dirty flag is cleared to avoid a
        // false unsaved-changes prompt.
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(schemeEntryKey);
        entryGrid.addRowClickListener(this);
        Button defaultBtn = this.getView().getControl(BUTTONAP_KEY);
        defaultBtn.addClickListener(this);

        addClickListeners(CALCPARAM);

        // Settle item choices are limited to items whose functype equals the step name of the
        // current entryentity row.
        final BasedataEdit settleitem = this.getControl("settleitem");
        settleitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            int rowNum = getModel().getEntryCurrentRowIndex("entryentity");
            String stepname = getModel().getEntryRowEntity("entryentity", rowNum).getString("stepname");
            QFilter qf = new QFilter("functype", "=", stepname);

            String appId = this.getView().getFormShowParameter().getAppId();
            // In app "aca" items tagged "sca" are hidden and the reverse in "sca"; any other app
            // gets no application filter.
            if ("aca".equals(appId)) {
                qf.and(new QFilter("appnum", "!=", "sca"));
            } else if ("sca".equals(appId)) {
                qf.and(new QFilter("appnum", "!=", "aca"));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qf);
        });

        final BasedataEdit costaccount = (BasedataEdit) this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        FormShowParameter showParameter = new FormShowParameter();

        switch (fieldKey) {
            // Re-selects the first selected scheme row; with no selection nothing happens.
            case BUTTONAP_KEY: {
                EntryGrid entryGrid = this.getView().getControl(schemeEntryKey);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length < 1) {
                    return;
                }
                entryGrid.selectRows(selectRows[0]);
            }
            break;
            case CALCPARAM:
                // Needs a settle item already chosen; its parampage field names the modal form
                // opened to edit calculation parameters.
                DynamicObject settleitem = (DynamicObject) getModel().getValue("settleitem");
                if (settleitem == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择执行项。",
                            "SchemeSettingPlugin_7","macc-cad-formplugin",new Object[0]));
                    return;
                }
                showParameter.setFormId(settleitem.getString("parampage"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getCustomParams().put("defaultparam", getModel().getValue("defaultparam_tag"));
                showParameter.getCustomParams().put("settleitemnumber", settleitem.get("number"));
                // The action id is the button key, which closedCallBack matches to take the
                // returned parameter string.
                showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
                getView().showForm(showParameter);
                break;
            default:

                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CALCPARAM.equals(closedCallBackEvent.getActionId())) {
            String defaultparam = (String) closedCallBackEvent.getReturnData();
            // A null or empty return keeps the current default parameter, for example when the
            // dialog is closed without a result.
            if (!CadEmptyUtils.isEmpty(defaultparam)) {
                getModel().setValue("defaultparam_tag", defaultparam);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // Holder calls run only after the platform reports a successful operation.
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
            return;
        }
        String opKey = event.getOperateKey();
        if (SAVE_SCHEME_OP_KEY.equals(opKey)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(getView());
            holder.saveScheme();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "SchemeSettingPlugin_0","macc-cad-formplugin",new Object[0]));

        } else if (DELETE_SCHEME_OP_KEY.equals(opKey)) {
            EntryGrid entryGrid = this.getView().getControl(schemeEntryKey);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案",
                        "SchemeSettingPlugin_1","macc-cad-formplugin",new Object[0]));
                // Turns off the operation's own result message so only the selection tip is shown.
                event.getOperationResult().setShowMessage(false);

                return;
            }
            QuerySchemeHolder holder = new QuerySchemeHolder(getView());
            holder.deleteScheme();


        } else if (ADD_SCHEME_OP_KEY.equals(opKey)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(getView());
            holder.addScheme();

        } else if (RESET_SCHEME_OP_KEY.equals(opKey)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(getView());
            holder.resetScheme();

        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        String key = ((EntryGrid) e.getSource()).getKey();
        if (schemeEntryKey.equals(key)) {
            QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
            // Loads the clicked scheme into the form; the load is not treated as a user edit, so
            // the dirty flag is then cleared.
            holder.setScheme(e.getRow());
            this.getView().getModel().setDataChanged(false);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // Answers the prompt raised in beforeClosed. Yes stores true and closes, so beforeClosed
        // lets the second close pass; Cancel stores false so the next close asks again; any other
        // result leaves true.
        if (e.getCallBackId().equals("close")) {
            boolean isClose = true;
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().getPageCache().put("isclose", String.valueOf(true));
                this.getView().close();
            } else if (MessageBoxResult.Cancel.equals(result)) {
                isClose = false;
            }
            this.getView().getPageCache().put("isclose", String.valueOf(isClose));
        }
    }

    /**
     * 关闭窗口前
     *
     * @param e
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // Prompts only when the model is dirty and the user has not already chosen to exit. The
        // close is cancelled here, and a later Yes in confirmCallBack closes the view.
        boolean isDataChange = this.getModel().getDataChanged();

        boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
        if (isDataChange && !isClose) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Cancel is relabelled as going back to edit and Yes as exiting without saving.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SchemeSettingPlugin_3", "macc-cad-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SchemeSettingPlugin_4", "macc-cad-formplugin", new Object[0]));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SchemeSettingPlugin_5", "macc-cad-formplugin", new Object[0]);
            this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener, btnNameMaps);
            e.setCancel(true);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("btn_addconfig".equals(operateKey)) {
            int rowNum = getModel().getEntryCurrentRowIndex("entryentity");
            String stepname = getModel().getEntryRowEntity("entryentity", rowNum).getString("stepname");
            // beforeDoOperation设置功能类型
            IDataModel entryOperate = this.getModel();
            // Setting the current parent row first makes the new subentryentity row belong to that
            // step row.
            entryOperate.setEntryCurrentRowIndex("entryentity", rowNum);
            int subRow = entryOperate.createNewEntryRow("subentryentity");
            // The new sub row takes the parent step name as its function type.
            getModel().setValue("functype", stepname, subRow, rowNum);
            getView().updateView("subentryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        if ("costaccount".equals(name)) {
            // Cost accounts are limited to those listed in sca_startstdcost entries whose appnum
            // equals the current app.
            QFilter appnumFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
            DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                    "entryentity.costaccount as costaccountid", new QFilter[]{appnumFilter});
            if (CollectionUtils.isNotEmpty(costAccountIds)) {
                Set<Long> costAccountIdList = costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", costAccountIdList));
            } else {
                // With no such entries an id = 0 filter is added instead of leaving the list
                // unfiltered.
                qFilters.add(new QFilter("id", "=", 0));
            }
        }
    }

}
