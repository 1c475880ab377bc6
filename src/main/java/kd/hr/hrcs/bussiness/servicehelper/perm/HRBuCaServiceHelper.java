/*
 * HR BU capability functions (hrcs_hrbucafunc: number, name, and entry rows naming the app and,
 * optionally, the entity each function covers).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRBuCaServiceHelper {

    /**
     * 根据实体和应用获取对应的HR业务单元职能：先取覆盖该实体的职能，再取覆盖整个应用的职能
     *
     * @return 职能ID，无则为空
     */
    public static String getBuCaFuncFromSpec(String entityType, String appId) {
        // The filter only picks functions that have at least one entry row for the app, but each
        // of those functions brings back all of its rows, so the loop checks the app again on
        // every row.
        DynamicObject[] funcs = new HRBaseServiceHelper("hrcs_hrbucafunc").query("id,entryentity.app,entryentity.entitytype",
                new QFilter[]{new QFilter("entryentity.app", "=", appId)});
        String appFuncId = null;
        for (DynamicObject func : funcs) {
            for (DynamicObject spec : func.getDynamicObjectCollection("entryentity")) {
                // Rows of other apps belonging to the same function are skipped.
                if (!HRStringUtils.equals(appId, spec.getString("app.id"))) {
                    continue;
                }
                // An exact entity match returns at once and wins over any app-wide function
                // already noted.
                if (HRStringUtils.equals(entityType, spec.getString("entitytype.id"))) {
                    return func.getString("id");
                }
                // A row with no entity covers the whole app, and only the first one met is kept as
                // the fallback; for example, F1 (app A, no entity) and F2 (app A, entity E) give
                // F2 for E and F1 for any other entity of A.
                if (appFuncId == null && HRStringUtils.isEmpty(spec.getString("entitytype.id"))) {
                    appFuncId = func.getString("id");
                }
            }
        }
        // Null when no row of the app names the entity or leaves it empty.
        return appFuncId;
    }
}
