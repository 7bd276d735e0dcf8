/*
 * Supplies shared behaviour for manufacturing fee allocation list pages. It blocks voucher
 * operations unless every selected row is confirmed, and builds an import parameter from the page
 * cache keys costaccount, period and manuorg plus the first cached accounting org. On the way it
 * checks the current period, close-account status and cost centers. It also reports allocation
 * results on a view, checks the user's function permission on the first cached org, and narrows
 * the list to the permitted manufacturing orgs. getSelectManuOrg feeds both the import parameter
 * and the list filter, so both see the same org scope.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * Keeps no instance state of its own: all context is read through getPageCache and getOrgCache on
 * each call.
 */
public class MfgAllocBaseListPlugin extends BaseOrgAndCostAccountListPlugin {
    public static final String closeBack_allocResult = "allocResult";
    public static final String closeBack_importResult = "importResult";


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //凭证相关菜单选中的不为已确认数据给出提示
        if("previewvoucher".equals(evt.getOperationKey()) || "tracevoucher".equals(evt.getOperationKey())
                || "deletevoucher".equals(evt.getOperationKey()) || "generatevoucher".equals(evt.getOperationKey())) {
            BillList billList =  this.<BillList>getControl("billlistap");
            ListSelectedRowCollection selRowCols = billList.getSelectedRows();
            // One row whose bill status is not "C" cancels the whole operation and stops the loop
            // after a single tip. An empty selection passes without any tip.
            for (ListSelectedRow row : selRowCols){
                if(!StringUtils.equals("C", row.getBillStatus())){
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已确认的单据。","MfgAllocBaseListPlugin_0",
                            "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Opens the cad_allocreport list in a new main tab with both filter panels hidden. The task
     * name, org id and account id go in as custom params, the only context that page receives from
     * here.
     */
    protected void openAllocReportPage(String taskname, String orgId, String accountId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        this.getView().showForm(showParameter);
    }

    // 取所有选中行的主键（去重）
    protected  List<Long> getSelectIds() {
        BillList billList =  this.<BillList>getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Removes duplicates with a list lookup and keeps the order of first appearance, so keys
        // 5, 5, 7 give [5, 7]. The cast means each primary key must be a Long.
        List<Long> ids = new ArrayList<>(rows.size());
        for(int i=0; i<rows.size();i++){
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if(!ids.contains(id))
                ids.add(id);
        }
        return ids;
    }

    /**
     * Every failed check shows a tip and returns null, so callers must treat null as "abort".
     * Checks run in order: cost account present, current period found, cached period equals the
     * current one, no manufacturing org closed, cost centers found.
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿","MfgAllocBaseListPlugin_1",
                    "macc-cad-formplugin", new Object[0]));
            return null;
        }
        //1.获取核算组织
        List<Object> orgIds = this.getOrgCache();
        // Only the first cached accounting org is used, even when several are cached.
        Long curOrgid = Long.valueOf(orgIds.get(0).toString()) ;
        //2.获取成本账簿
        Long costaccount = Long.valueOf(this.getPageCache().get("costaccount"));
        // Either the orgs stored under the manuorg cache key or, when none are stored, every
        // manufacturing org permitted under this org.
        List<Long> manuorgs = getSelectManuOrg(curOrgid);
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        for(ComboItem item : comboItems){
            if(item.getValue().equals(this.getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }
        if(!isExistCostaccount || CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "MfgAllocBaseListPlugin_1",
                    "macc-cad-formplugin", new Object[0]));
            return null;
        }
        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);
        //3.获取当前期间
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costaccount);
        if(curPeriod == null){
            this.getView().showTipNotification(ResManager.loadKDString("获取当前期间失败", "MfgAllocBaseListPlugin_2",
                    "macc-cad-formplugin", new Object[0]));
            return null;
        }
        String periodId = this.getPageCache().get("period");
        // The cached period id is compared as a string with the current period's id. An empty
        // cached period skips this check and the current period is used.
        if(StringUtils.isNotEmpty(periodId)){
            if(!periodId.equals(curPeriod.getString("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("操作失败。不允许对非当前期间数据进行操作", "MfgAllocBaseListPlugin_3",
                        "macc-cad-formplugin", new Object[0]));
                return null;
            }
        }
        importDto.setPeriod(curPeriod.getLong("id"));
        //4.获取当前核算组织是否启用生产组织
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        // Close-account and cost-center checks apply only when the org runs several factories.
        // Otherwise the parameter carries no cost center ids.
        if (enableMulFactory) {
            // The first closed manufacturing org aborts the build, and its caption goes into the
            // message.
            for( Long manuorgId : importDto.getManuorg()){
                if(CostCloseAccountHelper.checkIsCloseAccount(importDto.getOrg(), manuorgId,importDto.getCostaccount(),importDto.getPeriod())) {
                    String msg = String.format(ResManager.loadKDString("生产组织（%s）+成本账簿+当前期间已关账，不允许进行操作。", "MfgAllocBaseListPlugin_4",
                            "macc-cad-formplugin", new Object[0]), getManuOrgName(importDto.getOrg(), manuorgId));
                    this.getView().showTipNotification(msg);
                    return null;
                }
            }
            List<Long> manuList = null;
            // An empty list can still arrive when the fallback in getSelectManuOrg found no
            // permitted orgs. In that case the orgs the user holds permission for are looked up
            // instead.
            if(manuorgs.isEmpty())
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            else
                manuList = new ArrayList<>(manuorgs);
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(curOrgid, manuList, this.getView().getFormShowParameter().getAppId());
            // No cost center mapped to these manufacturing orgs means nothing can be allocated, so
            // the build stops here.
            if(CadEmptyUtils.isEmpty(centerIds)){
                this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!",
                        "MfgAllocBaseListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return null;
            }
            importDto.setCostCenterIds(centerIds);
        }
        return importDto;
    }

    /**
     * Wraps the one parameter in a new mutable list, so callers get the list shape; a null
     * argument yields a list holding null.
     */
    protected List<MfgFeeAllocImportParam> wrapImportDto(MfgFeeAllocImportParam importDto) {
        List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
        importDtos.add(importDto);
        return importDtos;
    }

    /**
     * 业务模板上设置的生产组织权限范围
     * @param orgId 核算组织
     */
    private List<Long> getSelectManuOrg(Long orgId){
        List<Long> manuorg = null;
        String manuorgStr = getPageCache().get("manuorg");
        // The cache holds a JSON array of ids, so "[101,102]" parses to [101, 102].
        if(StringUtils.isNotEmpty(manuorgStr)){
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }
        // A missing, empty or null-first cached list falls back to all manufacturing orgs
        // permitted for this org and bill entity. Each call builds a fresh list, so callers may
        // change it without touching the cache.
        if(manuorg==null || manuorg.size()==0 || manuorg.get(0) == null) {
            manuorg = new ArrayList<>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId()))
                manuorg.add(Long.valueOf(item.getValue()));
        }
        return manuorg;
    }

    private String getManuOrgName(Long orgId, Long manuOrg){
        // Matches the id as a string against the combo values. An org outside the permitted list
        // yields "", which then appears blank in the closed-account message.
        for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId())){
            if(item.getValue().equals(manuOrg.toString()))
                return item.getCaption().toString();
        }
        return "";
    }

    public static void viewAllocResult(MfgAllocResult allocResult, IFormView view) {
        // One message of at most 50 characters shows as an error notification. Anything longer or
        // more numerous is joined with CRLF into one message box, so messages "a" and "b" show as
        // "a\r\nb\r\n".
        if(allocResult.getVerifyMsgs()!=null && !allocResult.getVerifyMsgs().isEmpty()){
            if(allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50)
                view.showErrorNotification(allocResult.getVerifyMsgs().get(0));
            else{
                StringBuilder sb = new StringBuilder();
                allocResult.getVerifyMsgs().forEach(t -> sb.append(t).append("\r\n"));
                view.showMessage(sb.toString());
            }
        }
        // Runs after the verify messages, so a result can show both. A status matching none of the
        // three values shows nothing further.
        if(AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus()))
            view.showSuccessNotification(ResManager.loadKDString("分配成功", "MfgAllocBaseListPlugin_6",
                    "macc-cad-formplugin", new Object[0]));
        else if(AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus()))
            view.showTipNotification(ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。",
                    "MfgAllocBaseListPlugin_7", "macc-cad-formplugin", new Object[0]));
        else if(AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus()))
            view.showErrorNotification(ResManager.loadKDString("分配失败，详情请点击分配报告查询。",
                    "MfgAllocBaseListPlugin_8", "macc-cad-formplugin", new Object[0]));
    }

    /**
     * 权限校验，当前用户是否含有当前核算组织的分配权限
     */
    public boolean permItemCheck(String type, String entityName, String permItemKey, String appId) {
        String tips = null;
        // The tip text is picked by type; any type other than "import" or "alloc" leaves it null.
        if (type.equals("import"))
            tips = String.format(ResManager.loadKDString("您没有\"%s\"的\"引入\"操作的功能权限","MfgAllocBaseListPlugin_18",
                    "macc-cad-formplugin", new Object[0]), getTipsEntityName(entityName));
        else if (type.equals("alloc"))
            tips = String.format(ResManager.loadKDString("您没有\"%s\"的\"分配\"操作的功能权限","MfgAllocBaseListPlugin_19",
                    "macc-cad-formplugin", new Object[0]), getTipsEntityName(entityName));
        List<Object> orgIds = this.getOrgCache();
        // Only a null org cache is caught here; the next line then reads the first entry.
        if(orgIds==null){
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。","MfgAllocBaseListPlugin_12",
                    "macc-cad-formplugin", new Object[0]));
            return false;
        }
        Long orgId = Long.valueOf(orgIds.get(0).toString());
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemKey);
        // Access is granted if the user holds the permission item on all orgs or on this specific
        // org. Otherwise the tip is shown and false is returned.
        if (rs.hasAllOrgPerm())
            return true;
        if (rs.getHasPermOrgs().contains(orgId))
            return true;
        this.getView().showTipNotification(ResManager.loadKDString(tips, "MfgAllocBaseListPlugin_6",
                "MfgAllocBaseListPlugin_13", new Object[0]));
        return false;
    }

    private String getTipsEntityName(String entityName){
        // Maps the three known entity numbers to display names; any other entity, including an
        // unknown one, gets the fourth name.
        if (entityName.equals("cad_basicalloc"))
            return ResManager.loadKDString("基本生产分配","MfgAllocBaseListPlugin_14",
                    "macc-cad-formplugin", new Object[0]);
        else if (entityName.equals("cad_mfgfeeallocco"))
            return ResManager.loadKDString("成本中心内分配","MfgAllocBaseListPlugin_15",
                    "macc-cad-formplugin", new Object[0]);
        else if (entityName.equals("cad_auxprodalloc"))
            return ResManager.loadKDString("辅助生产分配","MfgAllocBaseListPlugin_16",
                    "macc-cad-formplugin", new Object[0]);
        return ResManager.loadKDString("非生产分配","MfgAllocBaseListPlugin_17",
                "macc-cad-formplugin", new Object[0]);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        // When no manufacturing-org restriction applies, the list keeps only the filters already
        // on the event.
        if(manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    @Override
    protected QFilter getManuOrgQFilter() {
        // Returns null, meaning no restriction, when the org cache is null or the first org does
        // not run several factories.
        QFilter manuOrgQf = null;
        List<Object> orgIdList = this.getOrgCache();
        if (orgIdList != null) {
            String orgId = String.valueOf(orgIdList.get(0));
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            if (enableMultiFactory && !StringUtils.isEmpty(orgId)) {
                List<Long> userHasPermProOrgsByAccOrg  = getSelectManuOrg(Long.parseLong(orgId));
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    // Adding 0 keeps rows that carry no manufacturing org visible, so [101, 102]
                    // becomes manuorg in (101, 102, 0). Mutating the list is harmless because
                    // getSelectManuOrg builds a new one on each call.
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    // With no permitted manufacturing orgs at all, only rows whose manuorg is 0
                    // remain in the list.
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }

}
