/*
 * Stand-in for the platform's cache factory: one distributed cache per region.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    /**
     * Regions stay in this JVM, unlike the platform's shared cache service.
     */
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, key -> new DistributeSessionlessCache());
    }
}
