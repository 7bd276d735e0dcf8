/* Stand-in of the ERP platform that loads these plug-ins: a grid column of operation links. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
