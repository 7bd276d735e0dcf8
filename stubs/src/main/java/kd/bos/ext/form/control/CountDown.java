/* Stand-in of the ERP platform that loads these plug-ins: a countdown control; the host ends it on request. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean running;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void start() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** The time is up: the countdown stops and each listener hears it. */
    public void end() {
        running = false;
        listeners.forEach(l -> l.onCountDownEnd(new CountDownEvent(this)));
    }
}
