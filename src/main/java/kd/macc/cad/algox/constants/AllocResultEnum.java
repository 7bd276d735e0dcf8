/*
 * How an allocation run ended over the bills it was given: all allocated, some allocated, none.
 */
package kd.macc.cad.algox.constants;

public enum AllocResultEnum {
    ALLSUCCESS("1"),
    PartSUCCESS("2"),
    Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
