/*
 * Scheduled job that pushes pending preset relation permissions onto roles and then marks them as
 * synced. It loads hrcs_permrelat records, lets PermRtSyncService split them into related and main
 * permission info, computes which permission items each role should get, and applies them. The
 * synced flag is written only after syncRolePerms returns, so any early return or failure leaves
 * rows at '0' for the next run.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 关联权限同步定时任务
 */
public class HRRelatePermSynTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(HRRelatePermSynTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map)
            throws KDException {
        HRBaseServiceHelper permRelService = new HRBaseServiceHelper("hrcs_permrelat");
        // Only records with an entry row that is still unsynced ('0') and system-preset ('1') are
        // loaded.
        DynamicObject[] relationPermObjs = permRelService.query(
                "id,entitytype,bizapp,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid,entryentity.issynrole",
                new QFilter[]{new QFilter("entryentity.issynrole", "=", '0'),
                        new QFilter("entryentity.issyspreset", "=", '1')});
        // 获取需要同步的关联权限信息
        Pair<List<RelatePermInfo>, List<RelatePermInfo>> needSyncPermInfoList = PermRtSyncService.getRelatePermInfoPair(relationPermObjs);
        List<RelatePermInfo> relatePermInfoList = needSyncPermInfoList.getKey();
        List<RelatePermInfo> mainPermInfoList = needSyncPermInfoList.getValue();
        LOGGER.info("RelatePermSyn_relatePermInfoList_Size:{}", relatePermInfoList.size());

        // Returning here skips the flag update, so these records are queried again on every run
        // until they yield related info.
        if (relatePermInfoList.isEmpty()) {
            return;
        }
        // 计算关联权限预置到角色的权限项信息
        Map<String, List<RelatePermInfo>> resultRolePermMap = PermRtSyncService.calcRtPermRole(relatePermInfoList, mainPermInfoList);
        LOGGER.info("RelatePermSyn_resultRolePermMap_Size:{}", resultRolePermMap.size());

        if (resultRolePermMap.isEmpty()) {
            return;
        }
        // 同步关联信息到指定角色的权限
        PermRtSyncService.syncRolePerms(resultRolePermMap);
        // 将分录的同步角色标记(0-未同步；1-已同步)置为“1”
        for (DynamicObject permrelatObj : relationPermObjs) {
            // Every loaded entry row is flagged, not just the rows that produced a role mapping.
            DynamicObjectCollection entryRows = permrelatObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryRows) {
                entryRow.set("issynrole", '1');
            }
        }
        // Persists the flags; if syncRolePerms throws, this save is never reached.
        permRelService.save(relationPermObjs);
    }
}
