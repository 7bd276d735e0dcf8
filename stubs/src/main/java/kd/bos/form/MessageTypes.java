/* Stand-in of the ERP platform that loads these plug-ins: the kinds of message box. */
package kd.bos.form;

public enum MessageTypes {
    Default
}
