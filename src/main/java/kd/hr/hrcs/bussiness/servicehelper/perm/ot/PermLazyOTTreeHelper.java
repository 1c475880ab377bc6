/*
 * The org teams the current user may see in the org-team trees: every org for admin-group levels 0
 * to 2; otherwise the org teams of the user's admin groups in the structures (and the structure they
 * rely on), each with its include-subordinates flag and its long number in the structure.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

public class PermLazyOTTreeHelper {

    /**
     * @param relyOnStructId 依赖的结构项，-1 为无
     */
    public static AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(List<Long> structProjects, Long relyOnStructId,
            boolean isCustomProjectStruct) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level >= 0 && level <= 2) {
            return new AuthorizedOrgResultWithSub(true);
        }
        List<Long> structIds = new ArrayList<>(structProjects);
        if (!HRCSBaseConstants.LONG_MINUS_ONE.equals(relyOnStructId)) {
            structIds.add(relyOnStructId);
        }
        HRBaseServiceHelper structHelper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER
                : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        List<OrgSubInfo> orgs = new ArrayList<>();
        for (DynamicObject groupOrg : HRPermServiceHelper.getAdminGroupOrgs(structIds)) {
            List<QFilter> filters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
            filters.add(new QFilter("orgteam.id", "=", groupOrg.getLong("orgteam")));
            filters.add(new QFilter("structproject", "=", groupOrg.getLong("structproject")));
            DynamicObject struct = structHelper.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(filters));
            if (struct == null) {
                continue;
            }
            String longNumber = struct.getString("structlongnumber");
            orgs.add(new OrgSubInfo(groupOrg.getLong("orgteam"), groupOrg.getBoolean("includesub"), longNumber,
                    longNumber.substring(longNumber.lastIndexOf('!') + 1)));
        }
        return new AuthorizedOrgResultWithSub(false, orgs);
    }
}
