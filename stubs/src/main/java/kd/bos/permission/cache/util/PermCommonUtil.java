/*
 * Stand-in for the platform's permission switches: whether role assignments carry a validity
 * period is the permission app's parameter "enablevalidatetime" (bos_appparameter, appid "perm").
 */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static boolean isEnableValidateTime() {
        DynamicObject params = new HRBaseServiceHelper("bos_appparameter").queryOne("id",
                new QFilter[]{new QFilter("appid", "=", "perm")});
        return params != null && params.getBoolean("enablevalidatetime");
    }
}
