/*
 * Stand-in for the platform's system parameter service: an app's parameters for an org are one
 * bos_appparameter object in the store (appid, org, then one property per parameter key).
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The value of the parameter for the app and org, or null when none is saved. */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        DynamicObject params = new HRBaseServiceHelper("bos_appparameter").queryOne("id", new QFilter[]{
                new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId())});
        return params == null ? null : params.get(paramKey);
    }
}
