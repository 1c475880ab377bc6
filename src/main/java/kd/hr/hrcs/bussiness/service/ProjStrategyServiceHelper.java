/*
 * Project strategies (hrcs_projempstrentry, hrcs_projorgstrentry: orgteam, inheritedorg, hrbu,
 * bussinessfield): the entries that inherit, directly or through other project entries, from the
 * orgs whose HR org changed follow the new HR org.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;

public class ProjStrategyServiceHelper {

    /**
     * 查找继承给定组织的项目策略分录（递归），设置新的人力组织
     *
     * @param depth        递归层级，从0开始
     * @param bizTypeId    业务类型
     * @param orgIds       人力组织变更的组织
     * @param hrbu         新的人力组织（ID或对象）
     * @param outEntries   待保存的分录
     * @param changeInfos  变更信息
     * @return 本层找到的分录
     */
    public static List<DynamicObject> getChildStrategyEntrysDys(long depth, Long bizTypeId, List<Long> orgIds, Object hrbu,
            List<DynamicObject> outEntries, HRBaseServiceHelper projEntryHelper, String strategyType,
            List<StrategyChangeInfo> changeInfos) {
        List<DynamicObject> found = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return found;
        }
        long newHrbuId = hrbu instanceof DynamicObject ? ((DynamicObject) hrbu).getLong("id") : hrbu == null ? 0L : (Long) hrbu;
        List<Long> childOrgIds = new ArrayList<>();
        for (DynamicObject entry : projEntryHelper.query("orgteam,inheritedorg,hrbu,bussinessfield", new QFilter[]{
                new QFilter("inheritedorg", "in", orgIds), new QFilter("bussinessfield.bussinesstype.id", "=", bizTypeId)})) {
            if (outEntries.stream().anyMatch(out -> out.getLong("id") == entry.getLong("id"))) {
                continue;
            }
            changeInfos.add(new StrategyChangeInfo(strategyType, entry.getLong("orgteam_id"), bizTypeId,
                    entry.getLong("hrbu_id"), newHrbuId));
            entry.set("hrbu", hrbu);
            outEntries.add(entry);
            found.add(entry);
            childOrgIds.add(entry.getLong("orgteam_id"));
        }
        getChildStrategyEntrysDys(depth + 1, bizTypeId, childOrgIds, hrbu, outEntries, projEntryHelper, strategyType, changeInfos);
        return found;
    }
}
