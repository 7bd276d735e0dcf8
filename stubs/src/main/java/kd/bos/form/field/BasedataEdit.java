/* Stand-in of the ERP platform that loads these plug-ins: a base data field with its F7 lookup listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private boolean mustInput = true;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The platform opening the lookup: each listener may narrow it. */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        f7Listeners.forEach(l -> l.beforeF7Select(event));
    }
}
