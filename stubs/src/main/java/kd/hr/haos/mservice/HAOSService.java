/*
 * Stand-in for the org app's (haos) service, over haos_adminorghr in the store (parent, orgtype with
 * adminorgtypestd: 1010 a group, 1020 a company).
 */
package kd.hr.haos.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HAOSService {
    private HAOSService() {
    }

    /** The org itself or its nearest ancestor that is a company or a group (only a group when asked). */
    public static DynamicObject getCompanyByAdminOrgId(Object adminOrgId, Boolean onlyGroup) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObject org = orgHelper.queryOne(adminOrgId);
        while (org != null) {
            long typeStd = org.getLong("orgtype.adminorgtypestd");
            if (typeStd == 1010L || typeStd == 1020L && !Boolean.TRUE.equals(onlyGroup)) {
                return org;
            }
            org = org.get("parent") == null ? null : orgHelper.queryOne(org.getLong("parent_id"));
        }
        return null;
    }
}
