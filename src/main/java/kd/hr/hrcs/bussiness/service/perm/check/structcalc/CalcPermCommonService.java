/*
 * Org-structure reads shared by the structure calculations, over the org app's data: structure
 * projects (haos_structproject: iscustom, relyonstructproject) and their org teams
 * (haos_adminorgstructure, or haos_customotstruct for a custom structure: orgteam, orgteamhisid,
 * structproject, structlongnumber, bsed, bsled). A row counts when its validity overlaps the dates
 * given (today when none are given).
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * Stateless singleton; getAllOrgTeamList and getOrgTeamListByBoId both read through queryOrgInfos.
 */
public class CalcPermCommonService {

    private static final CalcPermCommonService INSTANCE = new CalcPermCommonService();

    public static CalcPermCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * 结构项下的全部组织
     */
    public Map<Long, List<OrgInfo>> getAllOrgTeamList(Set<Long> structIds, Date startDate, Date endDate) {
        // A structure missing from haos_structproject, or not custom, is read from the admin
        // structure table.
        Map<Long, Boolean> customMap = queryStructCustom(structIds);
        Map<Long, List<OrgInfo>> structOrgs = new HashMap<>(structIds.size());
        // One query per structure; each requested ID gets a key, possibly with an empty list.
        for (Long structId : structIds) {
            structOrgs.put(structId, queryOrgInfos(Boolean.TRUE.equals(customMap.get(structId)),
                    new QFilter("structproject", "=", structId), startDate, endDate));
        }
        return structOrgs;
    }

    /**
     * 结构项是否自定义结构
     */
    public Map<Long, Boolean> queryStructCustom(Set<Long> structProjectIds) {
        // Null IDs are dropped before they reach the in filter.
        Set<Long> ids = structProjectIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Boolean> customMap = new HashMap<>(ids.size());
        for (DynamicObject struct : new HRBaseServiceHelper("haos_structproject").query("id,iscustom",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            customMap.put(struct.getLong("id"), struct.getBoolean("iscustom"));
        }
        return customMap;
    }

    /**
     * 组织在各结构项中的记录，键为 结构项ID_组织ID
     */
    public Map<String, List<OrgInfo>> getOrgTeamListByBoId(Set<Long> stdIds, Set<Long> customIds, Date startDate,
            Date endDate) {
        // stdIds are looked up only in the admin table and customIds only in the custom table; the
        // list is copied so the second query's rows can be appended.
        List<OrgInfo> orgInfos = new ArrayList<>(queryOrgInfos(false, new QFilter("orgteam", "in", stdIds), startDate, endDate));
        orgInfos.addAll(queryOrgInfos(true, new QFilter("orgteam", "in", customIds), startDate, endDate));
        // An org in several structures, or with several versions valid in the range, gives one
        // entry per structure with all its versions in that entry's list.
        return orgInfos.stream().collect(Collectors.groupingBy(orgInfo -> key(orgInfo.getStructProjectId(),
                orgInfo.getOrgTeamId())));
    }

    /**
     * Example: structure 10 and org 20 give "10_20"; a null structure gives "null_20".
     */
    static String key(Long structId, Long orgTeamId) {
        return structId + "_" + orgTeamId;
    }

    List<OrgInfo> queryOrgInfos(boolean custom, QFilter filter, Date startDate, Date endDate) {
        // With no dates both bounds are now, so only rows valid at this moment count; with only a
        // start, the range is that single instant.
        Date from = startDate != null ? startDate : new Date();
        Date to = endDate != null ? endDate : from;
        List<OrgInfo> orgInfos = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(custom ? "haos_customotstruct" : "haos_adminorgstructure").query(
                "orgteam,orgteamhisid,structproject,structlongnumber,bsed,bsled", new QFilter[]{filter})) {
            Date bsed = row.getDate("bsed");
            Date bsled = row.getDate("bsled");
            // Overlap is inclusive at both ends, and a null bsed or bsled leaves that side open.
            if ((bsed == null || !bsed.after(to)) && (bsled == null || !bsled.before(from))) {
                orgInfos.add(new OrgInfo(row.getLong("orgteam.id"), row.getLong("orgteamhisid"),
                        row.getLong("structproject.id"), row.getString("structlongnumber")));
            }
        }
        return orgInfos;
    }
}
