/* Stand-in of the ERP platform that loads these plug-ins: finds the platform service of a type; none is served here, so it answers null. */
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        return null;
    }
}
