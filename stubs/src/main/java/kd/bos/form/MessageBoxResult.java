/* Stand-in of the ERP platform that loads these plug-ins: an option of the message and form API. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, None;

    public int getValue() {
        return ordinal();
    }
}
