/*
 * The module's permission caches. The permission checks keep what they read about users' roles,
 * the roles' dimension rules and data ranges in the app cache PERM_CACHE (the cache of the hrcs
 * app set apart for permissions); a change to role assignments clears it. The hrcs app's own cache
 * (task ids and results) is not touched.
 */
package kd.hr.hrcs.bussiness.service.perm;

import kd.hr.hbp.common.cache.HRAppCache;

public class HRPermCacheMgr {

    public static final String PERM_CACHE = "hrcs_perm";

    /**
     * 清空所有权限缓存
     */
    public static void clearAllCache() {
        HRAppCache.get(PERM_CACHE).clear();
    }
}
