/* Stand-in of the ERP platform that loads these plug-ins: listens to a lookup about to open. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
