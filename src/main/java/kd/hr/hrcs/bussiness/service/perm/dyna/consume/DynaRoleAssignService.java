/*
 * Gives the scheme roles to the matching permission files through RoleAssignService: source type
 * "4" with the scheme; a file that already holds the role from the scheme is left as it is.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

public class DynaRoleAssignService {

    public static void assignSchemeRole(DynaPermConsumeContext context, List<DynaScheme> schemes, ApplyRecord applyRecord) {
        // Relations are checked per perm file, role and scheme, so handling the same message again
        // adds nothing for relations already stored.
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        for (DynaScheme scheme : schemes) {
            for (Long permFileId : scheme.getNeedAssignPermFiles()) {
                // Maps each role id to its data range; a null range means the role gets no custom
                // data.
                for (Map.Entry<String, DataRangeParam> role : scheme.getRoleDataRanges().entrySet()) {
                    // A relation of source type "4" from this scheme already exists, so no param
                    // is made. A relation of the same role from another source does not block it.
                    if (relatHelper.isExists(new QFilter[]{new QFilter("permfile", "=", permFileId),
                            new QFilter("role", "=", role.getKey()), new QFilter("sourcetype", "=", "4"),
                            new QFilter("scheme", "=", scheme.getId())})) {
                        continue;
                    }
                    UserRoleAssignParam param = new UserRoleAssignParam(permFileId, role.getKey(), null, null,
                            RequestContext.get().getCurrUserId());
                    param.getAssignSource().setSourceType("4");
                    param.getAssignSource().setSchemeId(scheme.getId());
                    // Custom data is set only when the scheme row had a bucafunc. Each buca entry
                    // is copied with its own org map, so params for different perm files never
                    // share a map with each other or with the scheme.
                    if (role.getValue() != null) {
                        param.setCustomData(true);
                        for (UserBucaPermDataParam buca : role.getValue().getBucaPermData().values()) {
                            UserBucaPermDataParam copy = new UserBucaPermDataParam(buca.getBucaId());
                            copy.getOrgInfos().putAll(buca.getOrgInfos());
                            param.getDataRangeParam().getBucaPermData().put(copy.getBucaId(), copy);
                        }
                    }
                    // The same param object goes to the scheme, whose params doSaveRelatsToDb
                    // saves, and to the apply record, whose params saveApplyRecord reads.
                    scheme.getAssignParams().add(param);
                    // Log text only, for example "permfile=5, role=r1".
                    scheme.getAssignDealedPersonInfos().add("permfile=" + permFileId + ", role=" + role.getKey());
                    applyRecord.getAssignParams().add(param);
                }
            }
        }
    }

    /**
     * 保存方案的角色分配
     */
    public static void doSaveRelatsToDb(List<DynaScheme> schemes) {
        // Params of all schemes go in one batch; nothing is called when none were built.
        List<UserRoleAssignParam> params = new ArrayList<>();
        schemes.forEach(scheme -> params.addAll(scheme.getAssignParams()));
        if (params.isEmpty()) {
            return;
        }
        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(params);
        // Success must be the string "true"; any other result raises a business exception carrying
        // the returned message.
        if (!"true".equals(result.get("success"))) {
            throw new KDBizException(String.valueOf(result.get("message")));
        }
    }
}
