/*
 * Org teams granted on a structure that relies on another: what the structure's own values grant
 * in it and, for a value with subordinates, the org teams under those same org teams in the
 * structure it relies on.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * Stateless singleton that extends CalcPermNoAdminStructService.calcStructOrg.
 */
public class CalcPermDependStructService {

    private static final CalcPermDependStructService INSTANCE = new CalcPermDependStructService();

    public static CalcPermDependStructService getInstance() {
        return INSTANCE;
    }

    public Set<Long> calcDependStructOrg(Map<Long, List<OrgInfo>> structOrgInfos, List<DimValue> dimValues, Long structId,
            Long dependStructId, Map<String, List<OrgInfo>> dimOrgMap, Date startDate, Date endDate) {
        // The set returned by calcStructOrg is a HashSet and is extended in place below.
        Set<Long> orgHisIds = CalcPermNoAdminStructService.getInstance().calcStructOrg(structOrgInfos, dimValues,
                structId, dimOrgMap);
        // When no value of this structure includes subordinates, the depended structure adds
        // nothing.
        if (dimValues.stream().noneMatch(dimValue -> Objects.equals(dimValue.getStructProjectId(), structId)
                && dimValue.isContainsSub())) {
            return orgHisIds;
        }
        // The admin structure is read fresh for the dates; any other depended structure comes from
        // structOrgInfos, and is empty if absent.
        List<OrgInfo> dependOrgs = dependStructId == PermissionConstants.ADMIN_STRUCT_PROJECT
                ? CalcPermCommonService.getInstance().queryOrgInfos(false, new QFilter("structproject", "=", dependStructId),
                startDate, endDate)
                : structOrgInfos.getOrDefault(dependStructId, List.of());
        // For each version of this structure that was granted, the same org team is found in the
        // depended structure and every version under it there is added.
        for (OrgInfo grantedOrg : structOrgInfos.getOrDefault(structId, List.of())) {
            if (!orgHisIds.contains(grantedOrg.getOrgTeamHisId())) {
                continue;
            }
            for (OrgInfo dependOrg : dependOrgs) {
                if (Objects.equals(dependOrg.getOrgTeamId(), grantedOrg.getOrgTeamId())) {
                    dependOrgs.stream().filter(other -> other.isUnder(dependOrg))
                            .forEach(other -> orgHisIds.add(other.getOrgTeamHisId()));
                }
            }
        }
        return orgHisIds;
    }
}
