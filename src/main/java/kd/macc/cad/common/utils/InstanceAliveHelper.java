/*
 * Tells whether the process instance that runs a task is still alive. A task's instance id is
 * "<process name>#<run id>", the process name being the JVM's; an instance is alive while the
 * process that started it is the one asking.
 */
package kd.macc.cad.common.utils;

import java.lang.management.ManagementFactory;

public class InstanceAliveHelper {

    public static boolean isAlive(String instanceId) {
        return instanceId != null && instanceId.startsWith(ManagementFactory.getRuntimeMXBean().getName() + "#");
    }
}
