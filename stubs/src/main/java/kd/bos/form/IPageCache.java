/*
 * Stand-in for the platform's page cache: a page's string values by key, kept per page id, so every
 * cache opened on the same page sees the same values.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;

    public IPageCache() {
        this(UUID.randomUUID().toString());
    }

    public IPageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> values() {
        return PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    public String getPageId() {
        return pageId;
    }

    public String get(String key) {
        return values().get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values().remove(key);
        } else {
            values().put(key, value);
        }
    }

    public void put(Map<String, String> entries) {
        entries.forEach(this::put);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values());
    }

    public void remove(String key) {
        values().remove(key);
    }
}
