/* Stand-in of the ERP platform that loads these plug-ins: the end of a countdown. */
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    public CountDownEvent(Object source) {
        super(source);
    }
}
