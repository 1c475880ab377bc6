/*
 * Stand-in for the HR base platform's org helper: the BU root org is the stored bos_org with no
 * parent (the lowest id when there are several), 0 when no org is stored.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class OrgServiceUtil {
    private OrgServiceUtil() {
    }

    public static long getBuRootOrgId() {
        DynamicObject root = new HRBaseServiceHelper("bos_org").queryOne("id",
                new QFilter[]{new QFilter("parent", "is null", null)});
        return root == null ? 0L : root.getLong("id");
    }
}
