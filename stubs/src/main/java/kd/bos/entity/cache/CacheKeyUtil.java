/*
 * Stand-in for the platform's cache-key helper: the account (data center) id is the setting
 * kd.acctId, "default" when unset.
 */
package kd.bos.entity.cache;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return System.getProperty("kd.acctId", "default");
    }
}
