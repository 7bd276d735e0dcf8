/* Stand-in of the ERP platform that loads these plug-ins: a progress bar that, while started, ticks its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;
    private boolean started;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The platform's tick: while started, each listener sets the progress shown. */
    public void tick() {
        if (started) {
            for (ProgresssListener listener : listeners) {
                ProgressEvent event = new ProgressEvent(this);
                listener.onProgress(event);
                if (started) {
                    percent = event.getProgress();
                }
            }
        }
    }
}
