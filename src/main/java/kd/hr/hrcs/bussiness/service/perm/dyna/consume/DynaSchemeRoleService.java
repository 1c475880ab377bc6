/*
 * The roles a scheme gives (hrcs_dynascheme entry roleentry: role, and for a custom data range
 * bucafunc, org, includesub).
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

public class DynaSchemeRoleService {

    public static void fillSchemeRoleDataRange(List<DynaScheme> schemes) {
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        for (DynaScheme scheme : schemes) {
            // Each roleentry row names one role of the scheme.
            for (DynamicObject roleRow : schemeHelper.queryOne(scheme.getId()).getDynamicObjectCollection("roleentry")) {
                DataRangeParam dataRange = null;
                // A zero bucafunc means no custom data range. The role is stored with null, which
                // assignSchemeRole treats as no custom data.
                if (roleRow.getLong("bucafunc") != 0L) {
                    dataRange = new DataRangeParam();
                    UserBucaPermDataParam buca = new UserBucaPermDataParam(roleRow.getLong("bucafunc"));
                    // One org per row; includesub tells whether its sub-orgs count.
                    buca.getOrgInfos().put(roleRow.getLong("org"), roleRow.getBoolean("includesub"));
                    dataRange.getBucaPermData().put(buca.getBucaId(), buca);
                }
                // Keyed by role id, so a later row for the same role replaces an earlier one.
                scheme.getRoleDataRanges().put(roleRow.getString("role"), dataRange);
            }
        }
    }
}
