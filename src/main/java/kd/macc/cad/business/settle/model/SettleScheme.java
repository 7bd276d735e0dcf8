/*
 * A settlement scheme to run: its id, the cost accounts it settles and its tasks in order.
 */
package kd.macc.cad.business.settle.model;

import java.util.List;

public class SettleScheme {
    private Long schemeId;
    private List<Long> costaccountIds;
    private List<SettleTask> tasks;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
    }

    public List<SettleTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<SettleTask> tasks) {
        this.tasks = tasks;
    }
}
