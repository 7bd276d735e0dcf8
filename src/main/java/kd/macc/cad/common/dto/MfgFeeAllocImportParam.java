/*
 * The scope of a fee allocation import or check: the app, the accounting org, cost account and
 * period, the manufacturing orgs, whether the org runs several factories, and then the cost centers
 * of those factories.
 */
package kd.macc.cad.common.dto;

import java.util.List;
import java.util.Set;

public class MfgFeeAllocImportParam {
    private String appnum;
    private Long org;
    private Long costaccount;
    private Long period;
    private List<Long> manuorg;
    private boolean enableFactory;
    private Set<Long> costCenterIds;

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }
}
