/*
 * Stand-in for the platform's distributed cache of a region: hashes of byte fields, in memory; a
 * field written with a time-out is gone once it has passed.
 */
package kd.bos.cache;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    /**
     * Held in this JVM only, not shared between servers like the platform's distributed cache.
     */
    private final Map<String, Map<String, Object[]>> hashes = new ConcurrentHashMap<>();

    private static String field(byte[] field) {
        return new String(field, Charset.defaultCharset());
    }

    public void hset(String hash, byte[] field, byte[] value, int timeoutSeconds) {
        hashes.computeIfAbsent(hash, key -> new ConcurrentHashMap<>())
                .put(field(field), new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void hset(String hash, byte[] field, byte[] value) {
        hashes.computeIfAbsent(hash, key -> new ConcurrentHashMap<>()).put(field(field), new Object[]{value, Long.MAX_VALUE});
    }

    public byte[] hget(String hash, byte[] field) {
        return hgetAll(hash).entrySet().stream().filter(entry -> field(entry.getKey()).equals(field(field)))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    public Map<byte[], byte[]> hgetAll(String hash) {
        Map<byte[], byte[]> live = new HashMap<>();
        Map<String, Object[]> fields = hashes.getOrDefault(hash, new ConcurrentHashMap<>());
        // Expired fields are purged only when hgetAll runs, which hget also calls, with no
        // background expiry.
        fields.entrySet().removeIf(entry -> (Long) entry.getValue()[1] < System.currentTimeMillis());
        fields.forEach((field, value) -> live.put(field.getBytes(Charset.defaultCharset()), (byte[]) value[0]));
        return live;
    }

    public void remove(String hash) {
        hashes.remove(hash);
    }

    public void remove(String hash, String field) {
        hashes.getOrDefault(hash, new ConcurrentHashMap<>()).remove(field);
    }
}
