/*
 * Org teams granted on a structure other than the admin structure: each value of the structure
 * gives its org team and, with subordinates, every org team under it in that structure (versions).
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * Stateless singleton for structures other than the admin structure.
 */
public class CalcPermNoAdminStructService {

    private static final CalcPermNoAdminStructService INSTANCE = new CalcPermNoAdminStructService();

    public static CalcPermNoAdminStructService getInstance() {
        return INSTANCE;
    }

    /**
     * 结构项及其依赖结构项中的非行政组织结构项
     */
    public Set<Long> getNoAdminStructProjectSet(Map<Long, Long> structDependMap) {
        // Example: {5 -> admin structure, 6 -> 7} gives {5, 6, 7}; both sides are collected so
        // depended structures are loaded too.
        Set<Long> structIds = new HashSet<>();
        structDependMap.forEach((structId, dependStructId) -> {
            structIds.add(structId);
            structIds.add(dependStructId);
        });
        // null and 0 stand for no structure and are removed along with the admin structure, whose
        // orgs are read separately.
        structIds.removeIf(structId -> structId == null || structId == 0L
                || structId == PermissionConstants.ADMIN_STRUCT_PROJECT);
        return structIds;
    }

    /**
     * 维度值在本结构项中授权的组织版本
     */
    public Set<Long> calcStructOrg(Map<Long, List<OrgInfo>> structOrgInfos, List<DimValue> dimValues, Long structId,
            Map<String, List<OrgInfo>> dimOrgMap) {
        // Matching org records come from dimOrgMap through CalcPermCommonService.key, so dimVal
        // must be numeric; values of other structures are skipped.
        Set<Long> orgHisIds = new HashSet<>();
        List<OrgInfo> structOrgs = structOrgInfos.getOrDefault(structId, Collections.emptyList());
        for (DimValue dimValue : dimValues) {
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                continue;
            }
            for (OrgInfo granted : dimOrgMap.getOrDefault(CalcPermCommonService.key(structId,
                    Long.valueOf(dimValue.getDimVal())), Collections.emptyList())) {
                orgHisIds.add(granted.getOrgTeamHisId());
                if (dimValue.isContainsSub()) {
                    // Subordinates are found only among this structure's own records, by
                    // OrgInfo.isUnder against each matched version.
                    structOrgs.stream().filter(orgInfo -> orgInfo.isUnder(granted))
                            .forEach(orgInfo -> orgHisIds.add(orgInfo.getOrgTeamHisId()));
                }
            }
        }
        return orgHisIds;
    }
}
