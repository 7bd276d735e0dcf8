/*
 * The result of one settlement task, kept as JSON on the task row: its status, whether it was
 * confirmed by hand, a remark, and the pages that show what the task did.
 */
package kd.macc.cad.business.settle.model;

import java.util.List;

public class CalcSettleResult {
    private String status;
    private boolean confirm;
    private String remark;
    private List<SettleJumpPage> jumpPages;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<SettleJumpPage> getJumpPages() {
        return jumpPages;
    }

    public void setJumpPages(List<SettleJumpPage> jumpPages) {
        this.jumpPages = jumpPages;
    }
}
