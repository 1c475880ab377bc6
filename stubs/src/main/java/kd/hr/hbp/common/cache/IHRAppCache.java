/*
 * Stand-in for the HR base platform's per-app cache.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void clear();
}
