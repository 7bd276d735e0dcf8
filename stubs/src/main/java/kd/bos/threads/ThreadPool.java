/* Stand-in of the ERP platform that loads these plug-ins: a named pool of worker threads. The stand-in runs each task
 * to its end on the caller's thread, so a run's outcome is there when the call returns. */
package kd.bos.threads;

public class ThreadPool {
    private final String name;
    private boolean closed;

    ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        if (closed) {
            throw new IllegalStateException("thread pool " + name + " is closed");
        }
        task.run();
    }

    public void close() {
        closed = true;
    }
}
