/*
 * Resolves, for each structure project in a structure-to-dependency map, the set of organization
 * ids that a list of dimension values grants within an optional effective date window.
 * getAuthorizedOrgTeamsGroup does the work. It checks its inputs and loads the non-admin structure
 * org data and the org lists keyed by dimension value once. Then, for each structure, it picks the
 * admin, own-structure or dependent-structure calculation and gathers the ids through buildResult.
 * A final pass adds 0 for structures whose dimension values include "0", and getAuthorizedOrgTeams
 * flattens the grouped result into one set.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermAdminStructService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermCommonService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermDependStructService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermNoAdminStructService;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 组织维度数据权限基础类
 */
public class HRBaseOrgStructureServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBaseOrgStructureServiceHelper.class);

    /**
     * Flattens the per-structure map into one union, so an id granted under several structures
     * appears once; for example {10:[1,2], 20:[2,3]} gives {1,2,3}.
     */
    public static Set<Long> getAuthorizedOrgTeams(Map<Long, Long> mapStructProjects, List<DimValue> dimValues,
                                                  Date effStartDate, Date effEndDate) {
        Map<Long, Set<Long>> mapResult = getAuthorizedOrgTeamsGroup(mapStructProjects, dimValues, effStartDate, effEndDate);
        if (mapResult == null) {
            return Sets.newHashSet();
        }
        Set<Long> setResult = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Set<Long>> entry: mapResult.entrySet()) {
            setResult.addAll(entry.getValue());
        }
        return setResult;
    }

    /**
     * Never returns null; the map is empty when mapStructProjects is empty, the end date precedes
     * the start date, or dimValues is empty. Otherwise the keys are structure ids that received at
     * least one id or hold a "0" value. Every dimVal must parse as a long, or Long.parseLong
     * throws NumberFormatException.
     */
    public static Map<Long, Set<Long>> getAuthorizedOrgTeamsGroup(Map<Long, Long> mapStructProjects, List<DimValue> dimValues,
                                                  Date effStartDate, Date effEndDate) {
        if (mapStructProjects == null || mapStructProjects.isEmpty()) {
            LOGGER.info("HRDataPermService getAuthorizedOrgTeamsGroup mapStructProjects is empty,return empty.");
            return Maps.newHashMap();
        }
        // Both dates go through HRDateTimeUtils.splitYYYY_MM_DD before the comparison below, so
        // the check and every later query use the converted values; a null date stays null and is
        // passed on as is.
        if (effStartDate != null) {
            effStartDate = HRDateTimeUtils.splitYYYY_MM_DD(effStartDate);
        }
        if (effEndDate != null) {
            effEndDate = HRDateTimeUtils.splitYYYY_MM_DD(effEndDate);
        }
        // For example, a converted start one day after the converted end returns an empty map
        // before any query is made.
        if (effStartDate != null && effEndDate != null && (effEndDate.getTime() < effStartDate.getTime())) {
            return Maps.newHashMap();
        }
        // 为空则返回空
        if (CollectionUtils.isEmpty(dimValues)) {
            return Maps.newHashMap();
        }
        // 非行政组织结构
        Set<Long> noAdminStructProjectSet = CalcPermNoAdminStructService.getInstance().getNoAdminStructProjectSet(mapStructProjects);
        Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo = CalcPermCommonService.getInstance()
                .getAllOrgTeamList(noAdminStructProjectSet, effStartDate, effEndDate);
        Set<Long> structProjectSet = dimValues.stream().map(it -> it.getStructProjectId()).collect(Collectors.toSet());
        Map<Long, Boolean> structCustomMap = CalcPermCommonService.getInstance().queryStructCustom(structProjectSet);
        Set<Long> dimIdSetStd = Sets.newHashSetWithExpectedSize(16);
        Set<Long> dimIdSetCustom = Sets.newHashSetWithExpectedSize(16);
        // A value goes to the custom set only when its structure is flagged true in
        // structCustomMap; a missing or false flag puts it in the standard set, and both sets feed
        // the single org-list lookup below.
        for (DimValue dimValue : dimValues) {
            if (Objects.equals(structCustomMap.get(dimValue.getStructProjectId()), true)) {
                dimIdSetCustom.add(Long.parseLong(dimValue.getDimVal()));
                continue;
            }
            dimIdSetStd.add(Long.parseLong(dimValue.getDimVal()));
        }
        Map<String, List<OrgInfo>> dimOrgMapWithHis = CalcPermCommonService.getInstance().getOrgTeamListByBoId(dimIdSetStd, dimIdSetCustom, effStartDate, effEndDate);
        Map<Long, Set<Long>> mapResult = Maps.newHashMapWithExpectedSize(mapStructProjects.size());
        for (Map.Entry<Long, Long> entryStruct : mapStructProjects.entrySet()) {
            Long structId = entryStruct.getKey();
            Long dependStructId = entryStruct.getValue();
            // 本身为空则无任何权限
            if (structId == null || structId == 0L) {
                continue;
            }
            // 依赖结构为空或与本身结构一致
            if (dependStructId == null || dependStructId == 0L || dependStructId.longValue() == structId.longValue()) {
                // 如果结构是行政结构
                if (structId.longValue() == PermissionConstants.ADMIN_STRUCT_PROJECT) {
                    List<OrgInfo> adminOrgInfos = CalcPermAdminStructService.getInstance().buildAdminOrgInfo(dimValues, PermissionConstants.ADMIN_STRUCT_PROJECT, PermissionConstants.ADMIN_STRUCT_PROJECT, effStartDate, effEndDate);
                    if (!CollectionUtils.isEmpty(adminOrgInfos)) {
                        // The admin result holds getOrgTeamHisId values, one per org info
                        // returned.
                        Set<Long> adminOrgIds = adminOrgInfos.stream().map(orgInfo -> orgInfo.getOrgTeamHisId()).collect(Collectors.toSet());
                        buildResult(mapResult, structId, adminOrgIds);
                    }
                }
                // 非行政结构在本身结构中取数
                else {
                    Set<Long> noAdminStructResult = CalcPermNoAdminStructService.getInstance()
                            .calcStructOrg(noAdminStructProjectOrgInfo, dimValues, structId, dimOrgMapWithHis);
                    buildResult(mapResult, structId, noAdminStructResult);
                }
                continue;
            }
            // 本身不为空且不与依赖结构重复
            Set<Long> dependStructResult = CalcPermDependStructService.getInstance()
                    .calcDependStructOrg(noAdminStructProjectOrgInfo, dimValues, structId, dependStructId, dimOrgMapWithHis, effStartDate, effEndDate);
            buildResult(mapResult, structId, dependStructResult);
        }
        // 维度值包含0(全部)时在结果中加入0
        for (Map.Entry<Long, Long> entryStruct : mapStructProjects.entrySet()) {
            Long structId = entryStruct.getKey();
            if (isContainZero(dimValues, structId)) {
                Set<Long> orgIds = mapResult.get(structId);
                if (orgIds == null) {
                    orgIds = Sets.newHashSetWithExpectedSize(1);
                }
                orgIds.add(0L);
                mapResult.put(structId, orgIds);
            }

        }
        return mapResult;
    }

    /**
     * Matches the structure id with Objects.equals and the value only by the exact string "0".
     */
    private static boolean isContainZero(List<DimValue> dimValues, Long structId) {
        for (DimValue dimValue : dimValues) {
            if (Objects.equals(dimValue.getStructProjectId(), structId) && HRStringUtils.equals(dimValue.getDimVal(), "0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips null or empty input so no key is created with an empty set, and reuses an existing set
     * so repeated calls for one structure merge their ids.
     */
    private static void buildResult(Map<Long, Set<Long>> mapResult, Long structId, Set<Long> structOrgIds) {
        if (CollectionUtils.isEmpty(structOrgIds)) {
            return;
        }
        Set<Long> setResult = mapResult.get(structId);
        if (CollectionUtils.isEmpty(setResult)) {
            setResult = new HashSet<>(16);
            mapResult.put(structId, setResult);
        }
        setResult.addAll(structOrgIds);
    }

}
