/* Stand-in of the ERP platform that loads these plug-ins: exclusive locks per entity, operation and key, held in memory. */
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public class MutexHelper {
    private static final Set<String> HELD = new HashSet<>();

    /** Takes the lock; when another holds it, false with the reason in errInfo. */
    public static synchronized boolean require(String entity, Object key, String operation, boolean isStrict, StringBuilder errInfo) {
        if (HELD.add(entity + "/" + operation + "/" + key)) {
            return true;
        }
        errInfo.append(key).append(" is locked by ").append(operation);
        return false;
    }

    /** Whether the lock may be taken: no one else holds it. */
    public static synchronized boolean enableReentrant(String entity, Object key, String operation) {
        return !HELD.contains(entity + "/" + operation + "/" + key);
    }

    public static synchronized boolean release(String entity, String operation, Object key) {
        return HELD.remove(entity + "/" + operation + "/" + key);
    }
}
