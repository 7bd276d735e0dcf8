/*
 * Allocation status of a fee allocation bill (allocstatus): imported but not allocated, allocated,
 * confirmed.
 */
package kd.macc.cad.common.enums;

public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("A"),
    ALLOCSTATUS_ALLOC("B"),
    ALLOCSTATUS_CONFIRM("C");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
