/* Stand-in of the ERP platform that loads these plug-ins: listens to a countdown's end. */
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
