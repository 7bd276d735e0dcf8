/* Stand-in of the ERP platform that loads these plug-ins: the status a bill form is opened in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
