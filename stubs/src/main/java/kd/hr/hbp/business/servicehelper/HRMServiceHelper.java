/*
 * Stand-in for the HR base platform's remote calls to other HR apps: (app, service, method) goes to
 * the stand-in class kd.hr.<app>.mservice.<service without its leading I>, which answers from that
 * app's entities in the store.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> service = Class.forName("kd.hr." + appId + ".mservice." + serviceName.substring(1));
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new IllegalArgumentException("no service method " + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + appId + "." + serviceName, e);
        }
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invokeHRService(appId, serviceName, methodName, args);
    }
}
