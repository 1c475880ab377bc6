/*
 * Stand-in for the platform's service factory: the services called here, as the stand-in of each.
 */
package kd.bos.service;

import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(new ILogService() {
            });
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
