/*
 * What a cost update run (pre-update, update or validity check) works with: the caller's request
 * context and page, the mode ("1" is the validity check), the task, the source cost type, the update
 * bills and the bills they came from, and how the update goes (by track number, by configured code,
 * quick, purchased materials).
 */
package kd.macc.cad.common.dto;

import java.util.List;

import kd.bos.context.RequestContext;

public class UpdateParam {
    private RequestContext rc;
    private String pageId;
    private String opMode;
    private Long taskId;
    private Long srcCostTypeId;
    private List<Long> updatBillIds;
    private List<Long> sourceBillIds;
    private Boolean isTrackUpdate;
    private Boolean isConfigUpdate;
    private boolean quickUpdateFlag;
    private Boolean isPurMat;

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getOpMode() {
        return opMode;
    }

    public void setOpMode(String opMode) {
        this.opMode = opMode;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public List<Long> getUpdatBillIds() {
        return updatBillIds;
    }

    public void setUpdatBillIds(List<Long> updatBillIds) {
        this.updatBillIds = updatBillIds;
    }

    public List<Long> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(List<Long> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    public Boolean getIsTrackUpdate() {
        return isTrackUpdate;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }

    public Boolean getIsConfigUpdate() {
        return isConfigUpdate;
    }

    public void setIsConfigUpdate(Boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }

    public boolean getQuickUpdateFlag() {
        return quickUpdateFlag;
    }

    public void setQuickUpdateFlag(boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    public Boolean getIsPurMat() {
        return isPurMat;
    }

    public void setIsPurMat(Boolean isPurMat) {
        this.isPurMat = isPurMat;
    }
}
