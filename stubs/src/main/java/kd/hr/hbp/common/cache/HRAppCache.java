/*
 * Stand-in for the HR base platform's app caches: one in-memory map per app.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache {
    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appKey) {
        return CACHES.computeIfAbsent(appKey, key -> new IHRAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public void put(String cacheKey, Object value) {
                if (value == null) {
                    values.remove(cacheKey);
                } else {
                    values.put(cacheKey, value);
                }
            }

            @Override
            public void clear() {
                values.clear();
            }

            @Override
            public <T> T get(String cacheKey, Class<T> type) {
                return type.cast(values.get(cacheKey));
            }
        });
    }
}
