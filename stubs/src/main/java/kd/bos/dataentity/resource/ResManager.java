/* Stand-in of the ERP platform that loads these plug-ins: resource strings; each key answers with its default text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
