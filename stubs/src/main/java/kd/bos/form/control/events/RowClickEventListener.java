/* Stand-in of the ERP platform that loads these plug-ins: listens to grid row clicks. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
