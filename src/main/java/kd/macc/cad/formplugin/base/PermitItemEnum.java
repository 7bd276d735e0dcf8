/*
 * Permission items the list plug-ins check, by their key.
 */
package kd.macc.cad.formplugin.base;

public enum PermitItemEnum {
    ITEM_MODIFY("4715e1f1000000ac");

    private final String key;

    PermitItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
