/*
 * Permission filters of a user. On a base-data property's target entity the user may see the rows
 * that the base-data data rules of the property allow (per assignment as HRDataPermServiceHelper
 * combines them; assignments add up) and, when the property is checked on a dimension whose auth
 * range covers the call source (customParam permMserviceSourceKey; none: any), only the dimension
 * values the user may see.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Builds a user's row filter on a base-data property's target entity from data rules and from the
 * property's dimension.
 */
public class PermCheckService {

    /**
     * 用户在基础资料属性目标实体上的权限过滤条件，null 为不限
     */
    public static QFilter assembleUserPermFilter4BdProp(long userId, String appId, String entityNumber,
            String propEntityNumber, String dataRuleKey, String propKey, String permItemId, Map<String, Object> customParam) {
        // customParam must not be null; when it has a propEntityNumberKey entry, that entry
        // replaces the target entity.
        String targetEntity = (String) customParam.getOrDefault("propEntityNumberKey", propEntityNumber);
        List<UserRoleInfo> userRoleInfos = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
                entityNumber, permItemId);
        QFilter ruleFilter = null;
        // With no assignments no rule filter is built, and only the dimension step below can
        // restrict the result.
        if (!userRoleInfos.isEmpty()) {
            Set<String> roleIds = userRoleInfos.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
            Set<Long> relatIds = userRoleInfos.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
            // Entry rows are matched on propkey and yield their bddatarule ids.
            String[] propRule = {"propkey", "bddatarule.id"};
            // dataRules reads the rule tables directly on each call, not through the cached
            // wrappers; roleRules is keyed by role id and userRules by assignment id.
            Map<String, List<String>> roleRules = DataRangeServiceHelperWithCache.dataRules("hrcs_roledatarule", "role",
                    roleIds, "hrcs_rolebdruleentry", appId, entityNumber, propRule, propKey, header -> header.getString("role.id"));
            Map<Long, List<String>> userRules = DataRangeServiceHelperWithCache.dataRules("hrcs_userdatarule",
                    "userrolerelate", relatIds, "bddataruleentry", appId, entityNumber, propRule, propKey,
                    header -> header.getLong("userrolerelate.id"));
            for (UserRoleInfo userRoleInfo : userRoleInfos) {
                QFilter single = HRDataPermServiceHelper.getSingleUserRoleDataRuleQFilter(targetEntity, userRoleInfo,
                        roleRules, userRules);
                // An assignment whose rules give no filter lifts the rule limit for the user, so
                // the union built so far is dropped and the loop stops.
                if (single == null) {
                    ruleFilter = null;
                    break;
                }
                // Assignments add up: filters are OR-combined, so A and then B gives A or B.
                ruleFilter = HRPermCommonUtil.qFilterOr(ruleFilter, single);
            }
        }
        // 0 means the property is not checked on any dimension.
        long dimId = EntityPropParser.getPropDimensionId(entityNumber, propKey);
        String methodSource = (String) customParam.get("permMserviceSourceKey");
        // The dimension step is skipped when there is no dimension, or when a call source is given
        // and the property's auth range does not cover it; with no source the dimension always
        // applies.
        if (dimId == 0L || methodSource != null && !PermDimDataCheckService.isInAuthRange(
                EntityPropParser.getPropAuthRange(entityNumber, propKey), methodSource)) {
            return ruleFilter;
        }
        DimValueResult dimValues = HRBizPermServiceHelper.getEntityDimValue(userId, appId, entityNumber, permItemId, dimId);
        // When all values are allowed, the dimension adds no restriction.
        if (dimValues.isAll()) {
            return ruleFilter;
        }
        QFilter dimFilter = new QFilter("id", "in", dimValues.getDimValues());
        // Dimension values restrict the target ids; with rule filter F and values {1,2}, the
        // result is id in (1,2) and F.
        return ruleFilter == null ? dimFilter : dimFilter.and(ruleFilter);
    }

    /**
     * 维度值中是否有动态条件的非空值
     */
    public static boolean containDynaCondNotNull(List<DimValue> dimValues) {
        // Null values are skipped; a value matches when its text contains the not-null tag that
        // dynamic-condition resolution puts in.
        return dimValues.stream().anyMatch(dimValue -> dimValue.getDimVal() != null
                && dimValue.getDimVal().contains(DimValue.DYNACOND_DIMVAL_NOTNULL_TAG));
    }
}
