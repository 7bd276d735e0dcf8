/* Stand-in of the ERP platform that loads these plug-ins: a button. */
package kd.bos.form.control;

public class Button extends Control {
}
