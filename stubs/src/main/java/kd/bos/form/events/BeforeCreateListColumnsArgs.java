/* Stand-in of the ERP platform that loads these plug-ins: the list's columns about to be created. */
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
