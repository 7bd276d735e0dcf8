/*
 * Edit form plugin for a cost center inner allocation bill: it sets field visibility by app and
 * org settings and runs allocation on the opened bill. An existing bill that is still unallocated
 * is allocated automatically on bind, once per bill id, which is tracked in the page cache; the
 * allocation operation does the same on demand. Both paths call the service synchronously, show
 * its result and refresh the form. In the eca app they then confirm the bill when its status is
 * allocated.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

/**
 * 成本中心内分配单 单据编辑插件
 */
public class MfgFeeAllocCostcenterEditPlugin extends AbstractBillPlugIn {

    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key holding the id of the last bill auto-allocated on bind.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "op_confirm":
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation":
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                // In the eca app, a bill whose status reads as allocated is confirmed at once.
                if ("eca".equals(AppIdHelper.getCurAppNum(this.getView())) && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()
                        .equals(this.getModel().getValue("allocstatus"))) {
                    // 项目系统分配后自动确认
                    this.getView().invokeOperation("op_confirm");
                }
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.hideAcaFields();
        this.setFieldVisible();
    }

    private void setFieldVisible() {
        DynamicObject org = (DynamicObject)this.getModel().getDataEntity().get("org");
        DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().get("costaccount");
        // Defaults to a merged bill, which hides allocexpenseitem, when org or cost account is
        // missing.
        boolean isMergeBill = true;
        if (org != null && costAccount != null) {
            isMergeBill = SysParamHelper.isMergeBill(org.getLong("id"), costAccount.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
        }
        this.getView().setVisible(!isMergeBill, new String[]{"allocexpenseitem"});
    }

    private void hideAcaFields() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equalsIgnoreCase(appId)) {
            this.getView().setVisible(false, new String[]{"productgroup", "outsourcetype"});
        }
        // 非工程系统隐藏项目编号
        this.getView().setVisible("eca".equalsIgnoreCase(appId), new String[]{"projectnumber"});
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New bills get no manuorg handling and no auto allocation; returning here also skips
        // super.afterBindData.
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }

        this.setManuOrg();
        super.afterBindData(e);

        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = getPageCache().get(KEY_IS_AUTOALLOC);
        // Auto allocation runs only for unallocated bills whose id is not already in the cache.
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)
                && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            // The id is stored before allocating, so a later bind of the same bill, such as one
            // after the refresh below, finds it and skips allocation.
            getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            if ("eca".equals(AppIdHelper.getCurAppNum(this.getView())) && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()
                    .equals(this.getModel().getValue("allocstatus"))) {
                // 项目系统分配后自动确认
                this.getView().invokeOperation("op_confirm");
            }
        }
    }

    private void setManuOrg() {
        // Holds the org id: manuorg is shown only when that org has multi-factory enabled, and
        // hidden when no org is set.
        String costAccount = this.getModel().getDataEntity().getString("org.id");
        boolean enableMulFactory =
            costAccount != null && OrgHelper.isOrgEnableMultiFactory(Long.valueOf(costAccount)) ? true : false;
        this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    /**
     * Allocates synchronously with no progress id and shows the result through
     * MfgAllocBaseListPlugin. Any exception becomes an error notification, so callers go on to
     * refresh either way.
     */
    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();
            MfgAllocResult allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), null);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
}
