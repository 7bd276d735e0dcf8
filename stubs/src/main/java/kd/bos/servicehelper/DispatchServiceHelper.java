/* Stand-in of the ERP platform that loads these plug-ins: calls a business service by its cloud, app and name. The service
 * is the class kd.<cloud>.<app>.service.<name> on the class path; the method with that name and number of arguments is run
 * on a new instance of it. */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + serviceName + " failed", e);
        }
    }
}
