/*
 * One task of a settlement scheme: the settle item it runs, with the item's parameter page, app
 * and parameters, whether it is executed, how the run moves on after it (exemethod), the step it
 * belongs to (functype), and whether it needs a manual confirm or may run beside the task before.
 */
package kd.macc.cad.business.settle.model;

public class SettleTask {
    private Long settleitem;
    private String parampage;
    private String appnum;
    private String calcparam;
    private String defaultparam;
    private boolean execute;
    private String exemethod;
    private String functype;
    private boolean mannulconfirm;
    private boolean parallel;

    public Long getSettleitem() {
        return settleitem;
    }

    public void setSettleitem(Long settleitem) {
        this.settleitem = settleitem;
    }

    public String getParampage() {
        return parampage;
    }

    public void setParampage(String parampage) {
        this.parampage = parampage;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getCalcparam() {
        return calcparam;
    }

    public void setCalcparam(String calcparam) {
        this.calcparam = calcparam;
    }

    public String getDefaultparam() {
        return defaultparam;
    }

    public void setDefaultparam(String defaultparam) {
        this.defaultparam = defaultparam;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public String getExemethod() {
        return exemethod;
    }

    public void setExemethod(String exemethod) {
        this.exemethod = exemethod;
    }

    public String getFunctype() {
        return functype;
    }

    public void setFunctype(String functype) {
        this.functype = functype;
    }

    public boolean isMannulconfirm() {
        return mannulconfirm;
    }

    public void setMannulconfirm(boolean mannulconfirm) {
        this.mannulconfirm = mannulconfirm;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }
}
