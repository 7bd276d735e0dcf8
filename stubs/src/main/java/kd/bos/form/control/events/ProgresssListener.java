/* Stand-in of the ERP platform that loads these plug-ins: listens to the ticks of a progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
