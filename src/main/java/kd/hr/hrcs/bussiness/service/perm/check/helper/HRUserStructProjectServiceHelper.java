/*
 * Works out which structure-project ids a user may operate on for an entity field, and returns
 * them as an AuthorizedStructResult. It first fetches candidate ids from HAOS for the field's
 * cascade key. It then loads the user's roles, their dimension rules (filtered by methodSource)
 * and their org/team dimension. Finally it merges role-level and per-user dimension values into an
 * allowed list and intersects that list with the candidates. Every early exit (no roles, no
 * dimension relation, a role without a dimension) returns the full candidate list unfiltered, and
 * every result carries false as its first argument.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 数据权限查询用户结构项
 */

@ExcludeFromJacocoGeneratedReport
public class HRUserStructProjectServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HRUserStructProjectServiceHelper.class);

    /**
     * 获取用户结构项
     *
     * @param userId          用户ID
     * @param appId           应用ID
     * @param entityNumber    实体
     * @param permItemId      权限点
     * @param propKey         实体字段属性
     * @param methodSource    调用源
     * @param customParamsMap 自定义参数
     * @return 返回用户结构项
     */
    public static AuthorizedStructResult calUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey, String methodSource, Map<String, Object> customParamsMap) {
        // 结构项
        String cascadeFullPropKey = OrgTeamStructProjectServiceHelper.queryCascadeFullPropKey(entityNumber, propKey, methodSource);
        // This list is the candidate set. It is returned as is on early exits and narrowed in
        // place by retainAll at the end, so it has to be a mutable list.
        List<Long> structProjectsFromHaos = OrgTeamStructProjectServiceHelper.queryStructIdsFromHaos(entityNumber, cascadeFullPropKey, customParamsMap);
        //用户角色
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            //用户未分配角色
            LOGGER.info("HRDataPermService calUserStructProjects have not role.return structProjectsFromHaos.");
            return new AuthorizedStructResult(false, structProjectsFromHaos);
        }
        //校验功能点
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        // Duplicates collapse here: a role assigned several times is looked up once for rules,
        // while the per-assignment loop below still visits each UserRoleInfo entry.
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        //角色维度字段规则关系
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, propKey);
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        //角色维度关系
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            //角色未关联维度
            LOGGER.info("HRDataPermService calUserStructProjects roleDimIdRelat is empty.return structProjectsFromHaos.");
            return new AuthorizedStructResult(false, structProjectsFromHaos);
        }
        Long targetDimId = null;
        // Every role must map to a dimension, or the whole candidate list comes back. When all of
        // them do, targetDimId ends up as the dimension of the last role visited in the set's
        // iteration order, and that single id drives both value lookups below.
        for (String roleId : roleIds) {
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.info("HRDataPermService calUserStructProjects roleId:{}  donot relate dimension,return all.", roleId);
                return new AuthorizedStructResult(false, structProjectsFromHaos);
            }
            targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
        }
        //角色维数维度值
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNumber, targetDimId);
        //用户角色维数维度值（个性化）
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNumber, targetDimId);
        //可操作结构项
        List<Long> userStructProjectResult = Lists.newArrayListWithExpectedSize(16);
        for(UserRoleInfo userRoleInfo : userRoleInfoList){
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            //角色维度值是否为全部维度（未设置维度[])
            boolean isRoleAll = false;
            // A role with no dimension values (null or empty) counts as covering everything.
            if(CollectionUtils.isEmpty(roleDimValueMap.get(roleId))){
                isRoleAll = true;
            }
            List<DimValue> roleDimVals = roleDimValueMap.get(roleId);
            List<DimValue> userDimVals = userRoleDimValueMap.get(relatId);
            roleDimVals = roleDimVals == null ? Lists.newArrayList() : roleDimVals;
            userDimVals = userDimVals == null ? Lists.newArrayList() : userDimVals;
            // Values whose structure project id is 0 are dropped. The remaining ids may repeat
            // across roles, which does not change the outcome because they are only used as a
            // retainAll filter.
            List<Long> roleStructProjectIds = roleDimVals.stream().filter(dimVal -> !Objects.equals(dimVal.getStructProjectId(), 0L))
                    .map(dimVal -> dimVal.getStructProjectId()).collect(Collectors.toList());
            List<Long> userStructProjectIds = userDimVals.stream().filter(dimVal -> !Objects.equals(dimVal.getStructProjectId(), 0L))
                    .map(dimVal -> dimVal.getStructProjectId()).collect(Collectors.toList());
            // There are three cases. Customised with intersection keeps the user's ids that also
            // appear in the role's ids, or all user ids when the role covers everything.
            // Customised without intersection takes only the user's ids. Otherwise the role's ids
            // are taken, or all candidates when the role covers everything. Example: role
            // {1010, 2001} and user {1010, 3001} with intersection on give {1010}.
            if(userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()){
                //个性化数据取交集
                if(isRoleAll){
                    userStructProjectResult.addAll(userStructProjectIds);
                    continue;
                }
                userStructProjectIds.retainAll(roleStructProjectIds);
                userStructProjectResult.addAll(userStructProjectIds);
            } else if(userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()){
                //个性化数据，仅取用户结构项
                userStructProjectResult.addAll(userStructProjectIds);
            } else {
                // 角色数据；角色为全部维度时取全部结构项
                userStructProjectResult.addAll(isRoleAll ? structProjectsFromHaos : roleStructProjectIds);
            }
        }
        //求出用户结构项与结构项元素的交集
        structProjectsFromHaos.retainAll(userStructProjectResult);
        // Example: candidates [1010, 2001, 3001] and allowed [1010, 3001] return [1010, 3001]. If
        // no role contributed an id, the returned list is empty.
        return new AuthorizedStructResult(false, structProjectsFromHaos);
    }
}
