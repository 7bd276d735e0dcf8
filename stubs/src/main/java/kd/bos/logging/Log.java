/* Stand-in of the ERP platform that loads these plug-ins: a logger that writes to standard error. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    /**
     * This stub writes only the throwable's text with no stack trace, while the platform's logger
     * records the trace.
     */
    public void error(Throwable e) {
        write("ERROR", String.valueOf(e));
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at >= 0 && !(arg instanceof Throwable)) {
                text.replace(at, at + 2, String.valueOf(arg));
            } else if (arg instanceof Throwable) {
                text.append(" ").append(arg);
            }
        }
        System.err.println(level + " " + name + ": " + text);
    }
}
