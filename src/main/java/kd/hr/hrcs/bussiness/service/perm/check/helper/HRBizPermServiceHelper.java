/*
 * Works out which values of a permission dimension (organizations, base data or enum values) a
 * user may see for an entity and permission item, and also holds older helpers that list admin
 * orgs, F7 ids and entry data-rule filters. The main path goes from getEntityDimValue to
 * getEntityDimValueWithSub. That method loads the user's role assignments, returns all when there
 * are none or when the dimension check fails, then collects include and exception values per role
 * and per user-role relation and chooses the tree or the flat computation. For each assignment,
 * the custom user range is intersected with the role range, replaces it, or is ignored, and the
 * results of all assignments are unioned. The deprecated relation-based methods union value groups
 * through unionDimGrpValue and doIntersect, which change the maps and DimValue objects passed to
 * them.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 获取HR数据范围辅助类
 */
public class HRBizPermServiceHelper {

    /**
     * Shared static logger; its info lines record which shortcut a computation took, such as an
     * empty result, an all match or a dynamic-condition expansion.
     */
    private static Log LOGGER = LogFactory.getLog(HRBizPermServiceHelper.class);

    /**
     * Returns the ids of haos_adminorghr records that match qFilter, adding enable = "1" when
     * isEnabled is true. isEnabled is unboxed in the if, so callers must pass a non-null Boolean.
     * getAllAdminOrgs passes null as qFilter, and that null goes into the filter array as it is.
     */
    @Deprecated
    public static List<Long> getAdminOrgsByQFilter(QFilter qFilter, Boolean isEnabled) {
        QFilter[] filters;
        if (isEnabled) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            filters = new QFilter[]{qFilter, enableFilter};
        } else {
            filters = new QFilter[]{qFilter};
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        // Only the id column is queried, and the result list is pre-sized to the number of rows
        // returned.
        DynamicObject[] allOrg = helper.queryOriginalArray("id", filters);
        List<Long> orgList = Lists.newArrayListWithExpectedSize(allOrg.length);
        for (DynamicObject dyno : allOrg) {
            orgList.add(dyno.getLong("id"));
        }
        return orgList;
    }

    /**
     * 获取所有行政组织
     *
     * @param isEnabled 是否启用的行政组织
     * @return pkIds
     */
    @Deprecated
    public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
        // Delegates with a null qFilter, so the optional enable condition is the only restriction
        // this class adds.
        return HRBizPermServiceHelper.getAdminOrgsByQFilter(null, isEnabled);
    }

    /**
     * 获取授权的f7范围
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体
     * @param permItemId   权限项标识
     * @param propKey      属性标识
     * @return 授权的范围pkIds
     */
    @Deprecated
    public static List<Object> getAuthorizedF7Range(long userId, String appId, String entityNumber,
                                                    String permItemId, String propKey) {
        // Builds the user's permission filter for the base-data property propKey of entityNumber,
        // then returns the ids of the property's target entity that pass it. If the property has
        // no target entity, the empty list is returned before any query runs.
        List<Object> resultPkList = Lists.newArrayListWithExpectedSize(16);

        // Both the data-rule field key and the target entity number are resolved by
        // EntityPropParser from the same entityNumber and propKey pair.
        String dataRuleKey = EntityPropParser.getDataRuleFieldKey(entityNumber, propKey);
        String propEntityNumber = EntityPropParser.getPropTargetEntityNumber(entityNumber, propKey);

        if (HRStringUtils.isEmpty(propEntityNumber)) {
            return resultPkList;
        }
        // The custom parameters mark the request as an F7 lookup and carry the target entity
        // number to assembleUserPermFilter4BdProp.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        customParam.put("permMserviceSourceKey", "f7");
        customParam.put("propEntityNumberKey", propEntityNumber);

        QFilter dataRuleForBdPropQFilter = PermCheckService.assembleUserPermFilter4BdProp(userId, appId, entityNumber,
                propEntityNumber, dataRuleKey, propKey, permItemId, customParam);

        HRBaseServiceHelper helper = new HRBaseServiceHelper(propEntityNumber);
        // Ids are added as raw objects, so their Java type follows the target entity's id column.
        DynamicObject[] f7RangeArr = helper.queryOriginalArray("id", new QFilter[]{dataRuleForBdPropQFilter});

        for (DynamicObject dyno : f7RangeArr) {
            resultPkList.add(dyno.get("id"));
        }
        return resultPkList;
    }

    /**
     * 获取基础数据过滤条件
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    @Deprecated
    public static QFilter assembleUserEntryDataRuleQFilter(Long userId, String appId, String entityNum, String permItemId) {

        // Loads the user's role assignments for this app, entity and permission item. It then
        // loads the data rules bound to each role id and to each user-role relation id, so
        // getSingleUserRoleDataRuleQFilter can combine both for every assignment.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIdList, appId, entityNum, permItemId);

        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(userRoleRelatIdList, appId,
                entityNum, permItemId);

        List<QFilter> dataRuleQFilterList = Lists.newArrayListWithCapacity(16);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter singleRoleQFilter = HRDataPermServiceHelper.getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo,
                    roleDataRuleMap, userDataRuleMap);
            //单个角色没有数据规则限制，直接返回“全部”。
            if (Objects.isNull(singleRoleQFilter)) {
                // The per-assignment filters are joined with OR below, so one unrestricted
                // assignment makes the whole union unrestricted, and null is returned before the
                // remaining assignments are read.
                return null;
            }
            dataRuleQFilterList.add(singleRoleQFilter);
        }
        // Folds the filters with qFilterOr, starting from null. With no role assignments the loop
        // never runs and null comes back, the same value used for unrestricted.
        QFilter resultQFilter = null;
        for (QFilter qFilter : dataRuleQFilterList) {
            resultQFilter = HRPermCommonUtil.qFilterOr(resultQFilter, qFilter);
        }
        return resultQFilter;
    }

    /**
     * 根据使用实体和维度获取维度值:<br/>
     * :datasource = hrbu/basedata/enum,
     * :showtype = tree,
     * :bucafuncid = HR组织的function的id,
     *
     * @param userId       用户id
     * @param appId        ap标识
     * @param entityNumber 实体标识
     * @param permItemId   权限项标识
     * @param dimId        维度id
     * @return 权限维度值DimValueResult
     */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber,
                                                   String permItemId, Long dimId) {

        // 1.调用新接口,包含是否子节点
        DimValueResultWithSub withSubResult = HRBizPermServiceHelper.getEntityDimValueWithSub(userId, appId, entityNumber,
                permItemId, dimId);
        // 2.如果为all,返回all
        if (withSubResult.isAll()) {
            // An all result carries an empty value set, so callers must test isAll before they
            // read the values.
            return new DimValueResult(true, Sets.newHashSet());
        }

        // 3.hrbu组织和basedata tree按树查询出实际权限维度值,basedata list和enum直接返回withsub中的值即可
        Map<String, Object> dimInfoMap = DimService.getDimInfoById(dimId);

        // For hrbu dimensions, the granted nodes and their containsSub flags are expanded by
        // getAllSubordinateOrgs through the org structure of the bucafuncid function into plain
        // org ids, which are then turned into strings.
        if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "hrbu")) {
            // 4如果是hrbu,调用工具类,返回本维度的所有组织
            List<Long> authorizedOrgIds = PermTreeDimServiceHelper.getAllSubordinateOrgs(
                    (Long) dimInfoMap.get("bucafuncid"), withSubResult.getDimValues());
            Set<String> dimValueIds = authorizedOrgIds.stream().map(orgId -> orgId.toString())
                    .collect(Collectors.toSet());
            return new DimValueResult(false, dimValueIds);
        } else if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "basedata")
                && HRStringUtils.equals((String) dimInfoMap.get("showtype"), "tree")) {
            // 5如果是basedate tree,调用工具类,返回本维度的所有值
            List<Long> authorizedOrgIds = PermTreeDimServiceHelper.getAllSubordinateBds((String) dimInfoMap.get("entitytype"),
                    withSubResult.getDimValues());
            // Base data shown as a tree is expanded the same way, using the dimension's entity
            // type instead of a function id.
            Set<String> dimValueIds = authorizedOrgIds.stream().map(orgId -> orgId.toString())
                    .collect(Collectors.toSet());
            return new DimValueResult(false, dimValueIds);
        } else {
            // 6如果是基础资料的list,或者是enum的话,直接取value即可
            Set<String> dimValueIds = withSubResult.getDimValues().stream().map(dimValue -> dimValue.getValue())
                    .collect(Collectors.toSet());
            // List base data and enum values have no hierarchy, so the sub flags are dropped and
            // each granted value string is used as it is.
            return new DimValueResult(false, dimValueIds);
        }

    }

    /**
     * 校验维度属性关系层面是否存在授权,需要对每一个role
     * roleDimPropRelat  的vallist都不为空,且都包含传入的维度id
     *
     * @param userRoleInfoList
     * @param appId
     * @param entityNumber
     * @param dimId
     * @return
     */
    private static boolean haveRoleDimPropRelat(List<UserRoleInfo> userRoleInfoList, String appId,
                                                String entityNumber, Long dimId) {
        // key role id， value role rule
        Set<String> roles = userRoleInfoList.stream().map(info -> info.getRoleId()).collect(Collectors.toSet());
        // Returns true only when every role present in the relation map has at least one rule for
        // dimId; a null or empty map gives false. For example, with role A mapped to rules on
        // dimension 5 and role B to dimension 7, a dimId of 5 fails on B, and the caller then
        // returns all.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roles,
                appId, entityNumber, funcId, null);
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            return false;
        }
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            // A single role with an empty rule list makes the whole check false, which
            // getEntityDimValueWithSub treats as an unrestricted result.
            if (CollectionUtils.isEmpty(entry.getValue())) {
                return false;
            }
            List<RoleRuleInfo> dimRelatList = entry.getValue().stream()
                    .filter(info -> dimId.equals(info.getDimensionId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dimRelatList)) {
                return false;
            }
        }
        // Roles that are missing from the map are never examined, so they cannot make the check
        // fail.
        return true;
    }

    /**
     * 根据使用实体和维度获取维度值:<br/>
     *
     * @param userId           用户id
     * @param appId            ap标识
     * @param entityNumber     实体标识
     * @param propKey          属性标识
     * @param dimId            维度id
     * @param userRoleInfoList
     * @param roleDimPropRelat
     * @return 权限维度值DimValueResult
     */
    @Deprecated
    public static DimValueResult getEntityDimValue(Long userId,
                                                   List<UserRoleInfo> userRoleInfoList, Map<String, List<RoleRuleInfo>> roleDimPropRelat, String appId, String entityNumber, String propKey,
                                                   Long dimId) {

        // Gets one value list per relation id, then unions every list into value2Obj keyed by
        // dimVal, so the same value granted by two roles appears once.
        Map<Long, List<DimValue>> entityDimValue = HRBizPermServiceHelper.getEntityDimValueByRelation(userId, userRoleInfoList, roleDimPropRelat, appId, entityNumber, dimId);

        Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
        // 多角色授权取并集
        entityDimValue.values().forEach(dimValues -> unionDimGrpValue(value2Obj, dimValues));

        // When no relation yields any value, the result is not all and carries no values. This
        // differs from getEntityDimValueWithSub, where having no roles means all.
        if (CollectionUtils.isEmpty(value2Obj)) {
            LOGGER.info("getEntityDimValue() result is empty.");
            return new DimValueResult(false);
        }
        List<DimValue> dimValues = new ArrayList<>(value2Obj.values());
        // unionDimGrpValue reduces the map to a single all entry whenever any input is all, so
        // this check catches that case after the union.
        if (dimValues.stream().anyMatch(DimValue::isAll)) {
            LOGGER.info("getEntityDimValue() match isAll.");
            return new DimValueResult(true);
        }
        // 如果包含字符串"DYNACOND_DIMVAL_NOTNULL_TAG"的dimVal的动态条件,则不排除空的值
        if (PermCheckService.containDynaCondNotNull(dimValues)) {
            // A dynamic condition asking for non-null values is answered with every id of the
            // dimension's entity, queried without filters. If the dimension has no entity type,
            // the code falls through to the plain value set below.
            String dimEntityNumber = DimService.getDimEntityTypeById(dimId);
            LOGGER.info(
                    "getEntityDimValue() dimValues contain DYNACOND_DIMVAL_NOTNULL_TAG return all ids.dimId:{},dimEntityNumber:{}",
                    dimId, dimEntityNumber);

            if (HRStringUtils.isNotEmpty(dimEntityNumber)) {
                HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(dimEntityNumber);
                DynamicObjectCollection idDynaColl = entityServiceHelper.queryOriginalCollection("id",
                        new QFilter[]{});
                Set<String> notNullIds = idDynaColl.stream().map(dyna -> dyna.get("id").toString())
                        .collect(Collectors.toSet());
                return new DimValueResult(false, notNullIds);
            }
        }

        // Only the dimVal strings are collected; containsSub flags are not expanded here, so
        // sub-levels are not added. The no-permission placeholder (null dimVal) adds nothing.
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        value2Obj.values().forEach(dimValue -> {
            if (dimValue.getDimVal() != null) {
                result.add(dimValue.getDimVal());
            }
        });

        if (CollectionUtils.isEmpty(result)) {
            LOGGER.info("getEntityDimValue() doIntersect isEmpty.");
        }
        return new DimValueResult(false, result);
    }

    /**
     * 根据使用实体和维度获取维度值:<br/>
     *
     * @param userId
     * @param appId
     * @param entityNumber
     * @param permItemId
     * @param dimId
     * @return :tree/list是否树结构,如果不是树形结构里面的包含子infosub不起作用
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber,
                                                                 String permItemId, Long dimId) {
        // 1.查询权限,如果为空直接返回all
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
                entityNumber, permItemId);
        // An empty list of role assignments for this permission item is treated as unrestricted
        // and returns all.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub roleList is empty,return all.");
            return new DimValueResultWithSub(true);
        }

        // 再校验维度属性层面的权限
        boolean haveRoleDimPropRelat = HRBizPermServiceHelper.haveRoleDimPropRelat(userRoleInfoList, appId, entityNumber,
                dimId);
        // Checked before any value loading, so a dimension that is not tied to every role costs no
        // further queries.
        if (!haveRoleDimPropRelat) {
            LOGGER.info("HRDataPermService getEntityDimValue getEntityDimValueWithSub is empty,return all.");
            return new DimValueResultWithSub(true);
        }
        // 2.原来的查询方法查出数据
        // 包含/例外的单个维度值
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId,
                entityNumber, dimId);
        // Include values are loaded twice: keyed by role id for the role's own grant, and keyed by
        // relat id for the user's custom grant on that particular assignment. The exception maps
        // below use the same two keys.
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList,
                appId, entityNumber, dimId);

        // 解析动态条件
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // The same dynamic-condition map resolves both include maps for userId.
        roleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap,
                "long", dynaCondMap);
        userRoleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap,
                "long", dynaCondMap);

        // 包含/例外的单个维度值角色配置的单个维度拥有自己的维度范围，用户与角色对应
        Map<String, List<DimValue>> roleExDimValueMap = HRBaseOrgServiceHelper.getRoleExDimValue(userRoleInfoList,
                appId, entityNumber, dimId);
        Map<Long, List<DimValue>> userRoleExDimValueMap = HRBaseOrgServiceHelper.getUserRoleExDimValue(userRoleInfoList,
                appId, entityNumber, dimId);

        // 维度信息
        Map<String, Object> dimInfoMap = DimService.getDimInfoById(dimId);
        // The node map and isTreeType default to empty and false, so any datasource other than
        // hrbu or tree-shaped basedata takes the flat path.
        Map<Long, TreeNodeInfo> treeNodeInfoMap = Maps.newHashMap();
        boolean isTreeType = false;
        if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "hrbu")) {
            // hrbu nodes come from the org structure of the function id stored under bucafuncid;
            // tree base data uses the entity type instead.
            treeNodeInfoMap = PermTreeDimServiceHelper.getOrgLongNumberMap((Long) dimInfoMap.get("bucafuncid"));
            isTreeType = true;
        } else if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "basedata")
                && HRStringUtils.equals((String) dimInfoMap.get("showtype"), "tree")) {
            treeNodeInfoMap = PermTreeDimServiceHelper.getTreeBdLongNumberMap((String) dimInfoMap.get("entitytype"));
            isTreeType = true;
        }

        // 不带子节点的评估下,不做树的计算
        if (!isTreeType) {
            // The flat computation receives the full list of possible values: enum values by
            // dimension id, otherwise base data values by entity type.
            List<String> allDimValues;
            if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "enum")) {
                allDimValues = PermTreeDimServiceHelper.getAllDimEnumValues((Long) dimInfoMap.get("id"));
            } else {
                allDimValues = PermTreeDimServiceHelper.getAllDimBdValues((String) dimInfoMap.get("entitytype"));

            }
            // The flat computation uses list set operations on value strings and never looks at
            // parent or child nodes.
            return HRBizPermServiceHelper.getEntityDimValueNoTree(userRoleInfoList, allDimValues, roleDimValueMap,
                    userRoleDimValueMap, roleExDimValueMap, userRoleExDimValueMap);
        }

        // 带子节点的树形结构进行计算
        return HRBizPermServiceHelper.getEntityDimValueTree(userRoleInfoList, treeNodeInfoMap, roleDimValueMap,
                userRoleDimValueMap, roleExDimValueMap, userRoleExDimValueMap);

    }

    /**
     * Computes the tree result. For each assignment it removes exception nodes from include nodes
     * with trimExTreeBd, combines role and user ranges according to customenable and
     * isDataIntersection, and appends the nodes to one shared list. The lists are then
     * de-duplicated and converted to DimValueSubInfo.
     */
    private static DimValueResultWithSub getEntityDimValueTree(List<UserRoleInfo> userRoleInfoList,
                                                               Map<Long, TreeNodeInfo> treeNodeInfoMap, Map<String, List<DimValue>> roleDimValueMap,
                                                               Map<Long, List<DimValue>> userRoleDimValueMap, Map<String, List<DimValue>> roleExDimValueMap,
                                                               Map<Long, List<DimValue>> userRoleExDimValueMap) {
        // 角色间取并集,用户自定义需要与角色交集
        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        DimValueSubInfo subInfo;
        boolean isRoleAll;
        // Each map lookup may return null when a role or relation has no values; the helpers
        // called below receive those nulls as they are.
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            List<DimValue> roleDimValues = roleDimValueMap.get(roleId);
            List<DimValue> roleExDimValues = roleExDimValueMap.get(roleId);
            List<DimValue> userRoleDimValues = userRoleDimValueMap.get(relatId);
            List<DimValue> userExRoleDimValues = userRoleExDimValueMap.get(relatId);
            // 单角色包含全部的,直接返回all
            if (HRBizPermServiceHelper.isSingleRoleContainAll(userRoleInfo, roleDimValues, roleExDimValues,
                    userRoleDimValues, userExRoleDimValues)) {
                // One assignment that grants everything makes the union of all assignments
                // unrestricted, so the remaining assignments are not examined.
                return new DimValueResultWithSub(true);
            }
            // 角色包含全部,且例外为空
            isRoleAll = false;
            // isRoleAll is reset for every assignment and is read only in the intersection branch,
            // to skip intersecting with a role side that has no limit.
            if (PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues)) {
                isRoleAll = true;
            }

            // 1.自定义生效且权限交集,则取交集,trim后不在取并集
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                // 角色扣去例外
                List<OrgSubInfo> roleOrgs = PermExTreeServiceHelper.trimExTreeBd(roleDimValues, roleExDimValues,
                        treeNodeInfoMap);
                // 用户角色扣去例外
                List<OrgSubInfo> userOrgs = PermExTreeServiceHelper.trimExTreeBd(userRoleDimValues,
                        userExRoleDimValues, treeNodeInfoMap);
                // 角色扣去是all,直接取用户的
                if (isRoleAll) {
                    // Intersecting with an unlimited role side leaves the user's trimmed nodes
                    // unchanged, so they are added directly.
                    resultWithSub.addAll(userOrgs);
                    continue;
                }
                // If either side is empty after trimming, the intersection is empty and this
                // assignment adds nothing.
                if (!CollectionUtils.isEmpty(roleOrgs) && !CollectionUtils.isEmpty(userOrgs)) {
                    resultWithSub.addAll(PermTreeDimServiceHelper.subInfosIntersect(roleOrgs, userOrgs));
                }
            }
            // 2.自定义生效且权限取并集,则取用户的部分,trim后不再取并集
            else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                // In union mode the user's trimmed nodes replace the role's nodes for this
                // assignment; the role's own values are not used.
                List<OrgSubInfo> userOrgs = PermExTreeServiceHelper.trimExTreeBd(userRoleDimValues,
                        userExRoleDimValues, treeNodeInfoMap);
                resultWithSub.addAll(userOrgs);
            }
            // 3.自定义不生效,直接取角色
            else {
                // Without a custom range, only the role's include nodes minus its exceptions
                // count, and the relation's values are ignored.
                List<OrgSubInfo> roleOrgs = PermExTreeServiceHelper.trimExTreeBd(roleDimValues, roleExDimValues,
                        treeNodeInfoMap);
                resultWithSub.addAll(roleOrgs);
            }
        }

        // 对结果排除重复的一级
        resultWithSub = PermTreeDimServiceHelper.trimRepeatedSubOrgSingleStruct(resultWithSub);

        // 最后转成 dimvalue
        Set<DimValueSubInfo> dimValuesResult = Sets.newHashSetWithExpectedSize(16);
        // Each remaining node becomes a DimValueSubInfo made of its id as a string and its
        // containsSub flag; the set drops entries that compare equal.
        for (OrgSubInfo orgInfo : resultWithSub) {
            subInfo = new DimValueSubInfo(orgInfo.getOrgId().toString(), orgInfo.isContainsSub());
            dimValuesResult.add(subInfo);
        }

        // Reaching this line means no single assignment granted everything, so the result is never
        // all, even when the set is empty.
        return new DimValueResultWithSub(false, dimValuesResult);

    }

    /**
     * Flat version of the tree computation. Include values become DimValueSubInfo lists through
     * inDimValue2SubInfo with the full value list, exceptions through exDimValue2SubInfo, and
     * these lists are then changed in place by removeAll and retainAll.
     */
    private static DimValueResultWithSub getEntityDimValueNoTree(List<UserRoleInfo> userRoleInfoList,
                                                                 List<String> allDimValues, Map<String, List<DimValue>> roleDimValueMap,
                                                                 Map<Long, List<DimValue>> userRoleDimValueMap, Map<String, List<DimValue>> roleExDimValueMap,
                                                                 Map<Long, List<DimValue>> userRoleExDimValueMap) {
        // 角色间取并集,用户自定义需要与角色交集
        Set<DimValueSubInfo> dimValuesResult = Sets.newHashSetWithExpectedSize(16);
        boolean isRoleAll;

        // The early all check and isRoleAll work exactly as in the tree version.
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            List<DimValue> roleDimValues = roleDimValueMap.get(roleId);
            List<DimValue> roleExDimValues = roleExDimValueMap.get(roleId);
            List<DimValue> userRoleDimValues = userRoleDimValueMap.get(relatId);
            List<DimValue> userExRoleDimValues = userRoleExDimValueMap.get(relatId);

            // 单角色包含全部的,直接返回all
            if (HRBizPermServiceHelper.isSingleRoleContainAll(userRoleInfo, roleDimValues, roleExDimValues,
                    userRoleDimValues, userExRoleDimValues)) {
                return new DimValueResultWithSub(true);
            }

            // 角色包含全部,且例外为空
            isRoleAll = false;
            if (PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues)) {
                isRoleAll = true;
            }

            // Role and user include lists are converted against the same full value list, so equal
            // values become equal DimValueSubInfo entries and can be compared by the set
            // operations.
            List<DimValueSubInfo> roleValues = PermExNoTreeServiceHelper.inDimValue2SubInfo(roleDimValues, allDimValues);
            List<DimValueSubInfo> roleExValues = PermExNoTreeServiceHelper.exDimValue2SubInfo(roleExDimValues);

            List<DimValueSubInfo> userValues = PermExNoTreeServiceHelper.inDimValue2SubInfo(userRoleDimValues,
                    allDimValues);
            List<DimValueSubInfo> userExValues = PermExNoTreeServiceHelper.exDimValue2SubInfo(userExRoleDimValues);

            // 1.自定义生效且权限交集,则取交集
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                // 角色例外扣去为all,直接减去用户的例外后,取用户的元素即可
                if (isRoleAll) {
                    userValues.removeAll(userExValues);
                    dimValuesResult.addAll(userValues);
                    continue;
                }
                // 角色扣去例外后,与用户扣去例外后的取交集
                roleValues.removeAll(roleExValues);
                userValues.removeAll(userExValues);

                // retainAll changes roleValues itself; the list is discarded after this
                // assignment, so the change does not carry over.
                roleValues.retainAll(userValues);

                dimValuesResult.addAll(roleValues);

            }
            // 2.自定义生效且权限取并集,则取用户的部分
            else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                // In union mode only the user's values minus the user's exceptions are added; role
                // values are not used.
                userValues.removeAll(userExValues);
                dimValuesResult.addAll(userValues);

            } else {
                // 3.自定义不生效,取角色的,再扣例外
                roleValues.removeAll(roleExValues);
                dimValuesResult.addAll(roleValues);

            }
        }

        // Results from all assignments are unioned by the set, and a value granted by two roles
        // appears once.
        return new DimValueResultWithSub(false, dimValuesResult);

    }

    /**
     * Decides whether one assignment grants everything, using the same three modes as its callers.
     * The intersection mode needs both role and user sides to be all with no exceptions; the
     * user-union mode looks only at the user side; otherwise only the role side counts. An all
     * include with any exception never counts as all.
     */
    private static boolean isSingleRoleContainAll(UserRoleInfo userRoleInfo, List<DimValue> roleDimValues,
                                                  List<DimValue> roleExDimValues, List<DimValue> userRoleDimValues, List<DimValue> userExRoleDimValues) {
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            if (PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues)
                    && PermTreeDimServiceHelper.isContainAll(userRoleDimValues)
                    && CollectionUtils.isEmpty(userExRoleDimValues)) {
                return true;
            }
        } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            if (PermTreeDimServiceHelper.isContainAll(userRoleDimValues)
                    && CollectionUtils.isEmpty(userExRoleDimValues)) {
                return true;
            }
        } else if (PermTreeDimServiceHelper.isContainAll(roleDimValues)
                && CollectionUtils.isEmpty(roleExDimValues)) {
            // Reached only when customenable is false, so the user side is ignored here.
            return true;
        }
        return false;
    }

    /**
     * Groups relation results by user: each relat id is mapped to its user id, keeping the first
     * user id if a relat id repeats. Value lists of relations that belong to the same user are
     * concatenated, and each user's list is reduced to one DimValueResult.
     */
    @ExcludeFromJacocoGeneratedReport
    @Deprecated
    public static Map<Long, DimValueResult> getEntityDimValue(Long userId, List<UserRoleInfo> userRoleInfoList,
                                                              String appId, String entityNumber, Long dimId) {
        Map<Long, Long> userRelatMap = userRoleInfoList.stream()
                .collect(Collectors.toMap(UserRoleInfo::getRelatId, UserRoleInfo::getUserId,
                        (oldValue, newValue) -> oldValue));
        // A null relation map is passed, so the relation-based lookup works only from the value
        // groups.
        Map<Long, List<DimValue>> entityDimValue = HRBizPermServiceHelper.getEntityDimValueByRelation(userId,
                userRoleInfoList, null, appId, entityNumber, dimId);

        Map<Long, List<DimValue>> map = new HashMap<>();
        for (Map.Entry<Long, List<DimValue>> item : entityDimValue.entrySet()) {
            // Lists of several relations of one user are appended into one list before the union,
            // so their values are merged per user rather than per relation.
            map.computeIfAbsent(userRelatMap.get(item.getKey()), k -> new ArrayList<>()).addAll(item.getValue());
        }
        return map.entrySet().stream().map(item -> {
            Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
            // 多角色授权取并集
            item.getValue().forEach(dimValues -> unionDimGrpValue(value2Obj, item.getValue()));
            if (CollectionUtils.isEmpty(value2Obj)) {
                LOGGER.info("getEntityDimValue() result is empty.");
                // With no values for a user, the ismust setting of the dimension on the entity
                // control decides: a required dimension yields all, otherwise the result is not
                // all and holds no values.
                boolean isMust = isMust(entityNumber, dimId);
                if (isMust) {
                    return Pair.of(item.getKey(), new DimValueResult(true));
                }
                return Pair.of(item.getKey(), new DimValueResult(false));
            }

            List<DimValue> dimValues = new ArrayList<>(value2Obj.values());

            // An all value left by unionDimGrpValue makes this user's result all.
            if (dimValues.stream().anyMatch(DimValue::isAll)) {
                LOGGER.info("getEntityDimValue() match isAll.");
                return Pair.of(item.getKey(), new DimValueResult(true));
            }

            // The no-permission placeholder (null dimVal) adds nothing.
            Set<String> result = Sets.newHashSetWithExpectedSize(16);
            value2Obj.values().forEach(dimValue -> {
                if (dimValue.getDimVal() != null) {
                    result.add(dimValue.getDimVal());
                }
            });

            if (CollectionUtils.isEmpty(result)) {
                LOGGER.info("getEntityDimValue() doIntersect isEmpty.");
            }
            // Only dimVal strings are returned; containsSub flags do not reach the DimValueResult.
            return Pair.of(item.getKey(), new DimValueResult(false, result));

        }).collect(Collectors.toMap(Pair::getKey, Pair::getValue, (oldValue, newValue) -> oldValue));

    }

    /**
     * 根据使用实体和维度获取维度值:维度并集 <br/>
     *
     * @param userId       用户id
     * @param entityNumber 实体标识
     * @param dimId        维度id
     * @return 权限维度值DimValue
     */
    @Deprecated
    public static Map<Long, List<DimValue>> getEntityDimValueByRelation(Long userId,
                                                                        List<UserRoleInfo> userRoleInfoList, Map<String, List<RoleRuleInfo>> roleDimPropRelat, String appId, String entityNumber,
                                                                        Long dimId) {
        // Loads value groups for dimId per role id and per relat id, resolves dynamic conditions
        // for userId using the dimension's property type, and builds one value list per
        // assignment.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> {
            roleIds.add(userRole.getRoleId());
            relationIds.add(userRole.getRelatId());
        });

        // key 角色id , value 维度值组
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds,
                funcId, Collections.singleton(dimId));
        // Only dimId is requested, so every group's value map is expected to hold at most this one
        // dimension.
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},roleDimGroupMap:{}", dimId, roleDimGroupMap);
        // key relatid, value 维度值组
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache
                .getUserRoleDimValGroupWithCache(relationIds, funcId, Collections.singleton(dimId));
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},userRoleDimGroupMap:{}", dimId,
                userRoleDimGroupMap);

        // 维度属性类型获取
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(Sets.newHashSet(dimId));

        // One dynamic-condition map is shared by both conversions, so role and user groups are
        // resolved against the same conditions.
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // 动态条件替换
        roleDimGroupMap = DynaCondConverter.groupDynaCondConvert(userId,
                roleDimGroupMap, dimPropType, dynaCondMap);
        userRoleDimGroupMap = DynaCondConverter.groupDynaCondConvert(userId,
                userRoleDimGroupMap, dimPropType, dynaCondMap);

        // A LinkedHashMap keeps assignments in input order. If a relat id appears twice, put keeps
        // the later list.
        Map<Long, List<DimValue>> result = Maps.newLinkedHashMapWithExpectedSize(16);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // 维度userRole 的所有并集
            List<DimValue> valueByRealtId = Lists.newArrayListWithExpectedSize(16);
            // 用户角色 and 维度间取交集
            HRBizPermServiceHelper.assembleSingleRelateDimValue(userRoleInfo, null,
                    roleDimGroupMap.get(userRoleInfo.getRoleId()), userRoleDimGroupMap.get(userRoleInfo.getRelatId()),
                    valueByRealtId, dimId);
            LOGGER.info(
                    "HRDataPermService getEntityDimValueByRelation inloop single role result: dimId:{}, userRoleInfo:{},valueByRealtId:{}",
                    dimId, userRoleInfo, valueByRealtId);
            // Each relation gets its own list even when it is empty, so callers can see every
            // assignment.
            result.put(userRoleInfo.getRelatId(), valueByRealtId);
        }
        return result;
    }

    /**
     * Appends to result the values one assignment grants for dimId. In intersection mode, the user
     * groups and role groups are each unioned and then intersected; in union mode only the user
     * groups count; otherwise only the role groups count.
     */
    @Deprecated
    private static void assembleSingleRelateDimValue(UserRoleInfo userRoleInfo, List<RoleRuleInfo> roleDimInfos,
                                                     List<DimValueGroup> roleDimGroupList, List<DimValueGroup> userRoleDimGroupList,
                                                     List<DimValue> result, Long dimId) {
        // 自定义并且数据交集,则维度中取交集
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            // 用户自定义的存在多组时,多组取并集
            Map<String, DimValue> userValues = Maps.newHashMapWithExpectedSize(16);
            // Several user value groups are merged into one map keyed by dimVal, and any all value
            // collapses the map to a single all entry.
            if (!CollectionUtils.isEmpty(userRoleDimGroupList)) {
                userRoleDimGroupList.forEach(userRoleDimGrp -> unionDimGrpValue(userValues,
                        userRoleDimGrp.getDimValuesMap().get(dimId)));
            }
            // 角色的多组可能有多组,多组内的需要取并集,由于现在是多维度值组,所以返回的又是一个list
            Map<String, DimValue> roleValues = Maps.newHashMapWithExpectedSize(16);
            if (!CollectionUtils.isEmpty(roleDimGroupList)) {
                roleDimGroupList.forEach(roleDimGrp -> unionDimGrpValue(roleValues,
                        roleDimGrp.getDimValuesMap().get(dimId)));
            } else {
                // 角色当前维度值没有值时,当做是all处理
                DimValue allDimValue = new DimValue();
                // With no role groups the role side counts as all under the null key, so
                // intersectUserAndRoleDimValue returns the user's values unchanged.
                allDimValue.setAll(true);
                roleValues.put(null, allDimValue);
            }
            // 角色组间取并集,用户和角色组间取交集
            Set<DimValue> intersectValue = HRBizPermServiceHelper.intersectUserAndRoleDimValue(userValues,
                    new ArrayList<>(roleValues.values()));
            LOGGER.info(
                    "HRDataPermService assembleSingleRelateDimValue() GetRoleDimValue&&UserDimValue intersectValue:{},dimId:{},userRoleInfo:{}",
                    intersectValue, dimId, userRoleInfo);
            // The intersection is never empty, because doIntersect adds a placeholder when nothing
            // matches.
            result.addAll(intersectValue);
        }
        // 自定义并且数据并集,则维度取并集 不取交集了
        else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            // 直接取用户的
            Map<String, DimValue> userValues = Maps.newHashMapWithExpectedSize(16);
            // With no user groups nothing is added, so in union mode this assignment grants no
            // values.
            if (!CollectionUtils.isEmpty(userRoleDimGroupList)) {
                userRoleDimGroupList.forEach(userRoleDimGrp -> unionDimGrpValue(userValues,
                        userRoleDimGrp.getDimValuesMap().get(dimId)));
                LOGGER.info(
                        "HRDataPermService assembleSingleRelateDimValue() GetUserDimValue userValues:{},dimId:{},userRoleInfo:{}",
                        userValues, dimId, userRoleInfo);
                result.addAll(userValues.values());
            }
        }
        // 自定义数据权限不生效时
        else {
            // 直接取角色的
            Map<String, DimValue> roleValues = Maps.newHashMapWithExpectedSize(16);
            // With no role groups nothing is added. This differs from the intersection mode above,
            // where missing role groups count as all.
            if (!CollectionUtils.isEmpty(roleDimGroupList)) {
                roleDimGroupList.forEach(roleDimGrp -> unionDimGrpValue(roleValues,
                        roleDimGrp.getDimValuesMap().get(dimId)));
                LOGGER.info(
                        "HRDataPermService assembleSingleRelateDimValue() GetRoleDimValue roleValues:{},dimId:{},userRoleInfo:{}",
                        roleValues, dimId, userRoleInfo);
                result.addAll(roleValues.values());
            }
        }
    }

    /**
     * 维度组并集
     *
     * @param existValues
     * @param newValues
     */
    @Deprecated
    private static void unionDimGrpValue(Map<String, DimValue> existValues, List<DimValue> newValues) {
        // Merges newValues into existValues, keyed by dimVal. If either side contains an all
        // value, the map is reduced to a single all entry under the null key, and that entry
        // absorbs every later merge. A group with no values for the dimension (null) does not
        // restrict it, so it counts as all.
        if (existValues.values().stream().anyMatch(DimValue::isAll)
                || newValues == null || newValues.stream().anyMatch(DimValue::isAll)) {
            existValues.clear();
            existValues.put(null, new DimValue(true));
            return;
        }

        for (DimValue newValue : newValues) {
            // The first value for a key is stored as the caller's own object, so setContainsSub
            // below changes that object in place.
            DimValue existValue = existValues.get(newValue.getDimVal());
            if (Objects.isNull(existValue)) {
                existValues.put(newValue.getDimVal(), newValue);
            } else {
                // Example: stored "10" without sub and new "10" with sub. The two are not equal
                // and one has sub, so the stored entry is set to include sub, which makes the
                // union the wider grant.
                if (existValue.equals(newValue)) {
                    // 两者相同,无需处理
                } else if (newValue.isContainsSub() || existValue.isContainsSub()) {
                    // 维度组间取并集，有一个包含下级即包含下级
                    existValue.setContainsSub(true);
                }
            }
        }
    }

    @Deprecated
    private static Set<DimValue> intersectUserAndRoleDimValue(Map<String, DimValue> userValues,
                                                              List<DimValue> roleDimValues) {
        // Example: a role side containing all and a user side {"10"} returns {"10"}; both sides
        // all returns a single all value; neither side all goes to doIntersect.
        Set<DimValue> result = Sets.newHashSetWithExpectedSize(16);
        // 用户或者角色任意一方是all，直接取另一方
        boolean roleIsAll = roleDimValues.stream().anyMatch(DimValue::isAll);
        boolean userIsAll = userValues.values().stream().anyMatch(DimValue::isAll);
        if (userIsAll && roleIsAll) {
            result.add(new DimValue(true));
        } else if (userIsAll) {
            result.addAll(roleDimValues);
        } else if (roleIsAll) {
            result.addAll(userValues.values());
        } else {
            doIntersect(userValues, roleDimValues, result);
        }
        return result;
    }

    @Deprecated
    private static void doIntersect(Map<String, DimValue> userValues, List<DimValue> roleDimValues,
                                    Set<DimValue> result) {
        // Walks the role values and keeps the user's object for every dimVal that both sides
        // share; a role value missing on the user side is dropped.
        for (DimValue roleDimValue : roleDimValues) {
            String valueKey = roleDimValue.getDimVal();
            DimValue userValue = userValues.get(valueKey);
            // 用户和角色的维度值没有交集，不放
            if (Objects.isNull(userValue)) {
                continue;
            }

            // Example: role "10" with sub and user "10" without sub keep "10" without sub; only
            // when both include sub does the kept value include sub.
            if (userValue.equals(roleDimValue)) {
                // 两者相同,无需处理
            } else if (roleDimValue.isContainsSub() && userValue.isContainsSub()) {
                // 维度组间取交集，都包含下级才包含下级
            } else {
                // The flag is cleared on the DimValue held in userValues, so that instance is
                // changed for any other holder as well.
                userValue.setContainsSub(false);
            }
            result.add(userValue);
        }

        if (CollectionUtils.isEmpty(result)) {
            // When nothing is shared, a placeholder built with (false, null, false, true) is
            // added, so the set returned is never empty.
            result.add(new DimValue(false, null, false, true));
        }
    }

    /**
     * Reads entryentity.ismust from hrcs_entityctrl for this entity and dimension.
     * queryOriginalOne yields a single record, and no record gives false.
     */
    @ExcludeFromJacocoGeneratedReport
    @Deprecated
    private static boolean isMust(String entityNumber, long dimId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject item = serviceHelper.queryOriginalOne("entryentity.ismust",
                new QFilter[]{new QFilter("entitytype.id", "=", entityNumber),
                        new QFilter("entryentity.dimension.id", "=", dimId)});

        // A missing record falls back to Boolean.FALSE through the Optional, so the method never
        // returns null.
        return Optional.ofNullable(item)
                .map(it -> it.getBoolean("entryentity.ismust"))
                .orElse(Boolean.FALSE);
    }

}
