/*
 * The codes of settlement: how a run moves on after a task, the steps, how a task's result page
 * opens, the status of a report and of its tasks (one value space: a task's status and a
 * report's status compare with each other), and what dispatchTask is asked to do.
 */
package kd.macc.cad.business.settle.common;

public enum CalcSettleEnum {
    EXECUTE_SUCCNEXT("succnext"),
    EXECUTE_COMPNEXT("compnext"),
    FUNCTYPE_READY("10"),
    FUNCTYPE_CALC("20"),
    FUNCTYPE_ACCOUNT("40"),
    OPTYPE_LIST("list"),
    OPTYPE_BILL("bill"),
    OPTYPE_REPORT("report"),
    OPTYPE_FORM("form"),
    SETTLESUB_WAIT("0"),
    SETTLESUB_RUN("1"),
    SETTLESTATUS_RUN("1"),
    SETTLESTATUS_SUCC("2"),
    SETTLESTATUS_ABORT("3"),
    SETTLESUB_FAIL("4"),
    SETTLESUB_WARN("5"),
    SETTLESUB_CONFIRM("6"),
    SETTLE_INTYPE_NEXT("next"),
    SETTLE_INTYPE_RUNERREXEC("runerrexec"),
    SETTLE_INTYPE_CANCELRUN("cancelrun");

    private final String value;

    CalcSettleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
