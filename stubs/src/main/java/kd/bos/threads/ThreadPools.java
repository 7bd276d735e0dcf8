/* Stand-in of the ERP platform that loads these plug-ins: makes thread pools. */
package kd.bos.threads;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }
}
