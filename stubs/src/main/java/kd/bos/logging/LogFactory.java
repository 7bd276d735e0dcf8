/* Stand-in of the ERP platform that loads these plug-ins: gives loggers by class. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name.substring(name.lastIndexOf('.') + 1));
    }
}
