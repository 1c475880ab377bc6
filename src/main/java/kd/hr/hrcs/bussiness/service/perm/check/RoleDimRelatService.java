/*
 * Works out, for a set of roles, which dimension-controlled properties of one entity each role is
 * checked against, and returns a map from role ID to RoleRuleInfo lists. The current path reads
 * the entity's control entries from hrcs_entityctrl. It then reads each role's disabled properties
 * per dimension from hrcs_roledimension, filtered by function ID, and merges the two under the
 * custom-entity-dimension system parameter. The deprecated path builds rule infos straight from
 * hrcs_roledimension entries, then copies authrange values onto them from hrcs_entityctrl through
 * getDimAuthRange. Every method is static and no state is kept between calls.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimEft;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class RoleDimRelatService {
    /**
     * Written to only by the deprecated getRoleDimPropRelat, which logs its whole result map at
     * info level.
     */
    private static final Log LOGGER = LogFactory.getLog(RoleDimRelatService.class);

    /**
     * 获取角色对应的指定实体维度属性控制关联
     * @param roles        角色 ID 集合
     * @param appId        应用
     * @param entityNum    实体编码
     * @param funcId       组织功能 ID
     * @param propKey      实体|分录点属性字段标识，为空时取全部
     * @return             Map<角色 ID，维度属性控制关联列表>
     */
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatMap(Set<String> roles, String appId,
                                                                         String entityNum, Long funcId, String propKey) {
        // An empty or null role set returns an empty map with no keys, and no query is run.
        Map<String, List<RoleRuleInfo>> result = Maps.newHashMapWithExpectedSize(0);
        if (CollectionUtils.isEmpty(roles)) {
            return result;
        }
        // 根据实体编码 + 实体\分录点 字段标识 获取指定维度属性控制关联
        List<RoleRuleInfo> entityDimPropRelats = getEntityDimPropRelats(entityNum, propKey);
        // When the entity has no matching control entries, every requested role still gets a key
        // with an empty list, the same shape buildRoleDimPropRelat returns.
        if (CollectionUtils.isEmpty(entityDimPropRelats)) {
            for (String roleId : roles) {
                result.put(roleId, Lists.newArrayListWithExpectedSize(0));
            }
            return result;
        }
        // 根据角色、功能 ID 获取角色维度属性禁用数据
        Map<String, List<String>> roleDimPropDisable = getRoleDimPropDisable(roles, funcId);
        // 通过启用系统参数控制属性，处理角色对应维度属性对象列表
        result = buildRoleDimPropRelat(roles, appId, entityNum, entityDimPropRelats, roleDimPropDisable);

        // Every role in roles is a key of the result, even when its list is empty.
        return result;
    }

    /**
     * 根据实体编码 + 实体|分录点属性字段标识获取指定维度属性控制关联【无 role 字段】
     * @param entityNum 实体编码
     * @param propKey   实体|分录点属性字段标识
     * @return          维度属性控制关联列表
     */
    private static List<RoleRuleInfo> getEntityDimPropRelats(String entityNum, String propKey) {
        List<RoleRuleInfo> entityDimPropRelats = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Only one control record is read for the entity; when none exists the method returns an
        // empty list and the caller fills empty lists per role.
        DynamicObject entityCtrlDyna = entityCtrlHelper.queryOne("entryentity.propkey,entryentity.dimension,entryentity.authrange", new QFilter[]{new QFilter("entitytype", "=", entityNum)});

        if (Objects.isNull(entityCtrlDyna)) {
            return entityDimPropRelats;
        }

        DynamicObjectCollection entryColl = entityCtrlDyna.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyna : entryColl) {
            String dimPropKey = entryDyna.getString("propkey");

            // An empty propKey keeps every entry; otherwise the entry's key must equal propKey or
            // be nested under it, so "org" keeps "org" and "org.parent" but not "orgtype".
            if (HRStringUtils.isNotEmpty(propKey) && !HRStringUtils.equals(dimPropKey, propKey)
                    && !dimPropKey.startsWith(propKey + ".")) {
                continue;
            }

            // The role ID is left blank here because these objects are shared templates;
            // buildRoleDimPropRelat sets the role on per-role clones.
            RoleRuleInfo entityDimPropRelat = new RoleRuleInfo("", entityNum,
                    entryDyna.getLong("dimension.id"), dimPropKey);
            entityDimPropRelat.setDimensionNumber(entryDyna.getString("dimension.number"));
            entityDimPropRelat.setDimensionType(entryDyna.getString("dimension.datasource"));
            entityDimPropRelat.setDimensionShowType(entryDyna.getString("dimension.showtype"));

            // 维度对应组织功能
            entityDimPropRelat.setOrgFuncId(entryDyna.getLong("dimension.hrbu.id"));
            // 维度对应实体
            String dimEntityNumber = entryDyna.getString("dimension.entitytype.number");
            entityDimPropRelat.setDimEntityNumber(dimEntityNumber);
            // 维度对应实体模型属性
            Boolean isHisModel = Boolean.FALSE;
            // A dimension with no entity number stays non-historical; otherwise it counts as
            // historical whenever its inheritance template is anything other than the common
            // template.
            if (HRStringUtils.isNotEmpty(dimEntityNumber)) {
                String hisModelType = HisCommonService.getInstance().entityInhRelation(dimEntityNumber);
                if (!HRStringUtils.equals(hisModelType, EnumEntityTpl.COMMON_TPL.getNumber())) {
                    isHisModel = Boolean.TRUE;
                }
            }
            entityDimPropRelat.setHisModel(isHisModel);

            // 共享类型
            entityDimPropRelat.setAuthRange(entryDyna.getString("authrange"));
            // 基础实体属性控制 默认为true
            entityDimPropRelat.setCheckDimension(true);

            entityDimPropRelats.add(entityDimPropRelat);
        }
        return entityDimPropRelats;
    }

    /**
     * 根据角色、功能 ID 获取角色维度属性禁用数据
     * (Map<角色 ID 和维度 ID，该维度对应角色禁用属性表达式列表> 数据结构)
     * @param roles     角色 ID 集合
     * @param funcId    组织功能 ID
     * @return          Map<角色 ID 和维度 ID，该维度对应角色禁用属性表达式列表>
     */
    private static Map<String, List<String>> getRoleDimPropDisable(Set<String> roles,
                                                                   Long funcId) {
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Records are limited to the given roles and to the given function ID, so dimensions a
        // role holds under other functions are ignored.
        DynamicObject[] roleDimDynoArr = roleDimHelper.query(
                "role,dimension,entry.propkey,entry.entitytype,entry.app,entry.propkey,entry.enable",
                new QFilter[]{new QFilter("role", "in", roles),
                        new QFilter("bucafunc", "=", funcId)});
        Map<String, List<String>> roleDimPropDisable = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject roleDimDyna : roleDimDynoArr) {
            List<String> disableEntityProps = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection entityPropEntryColl = roleDimDyna.getDynamicObjectCollection("entry");
            for (DynamicObject entityPropEntry : entityPropEntryColl) {
                // Only entries whose enable flag is false go into the list; enabled properties are
                // skipped, so the list names what is switched off.
                if (entityPropEntry.getBoolean("enable")) {
                    continue;
                }
                // Each disabled property is stored as appId|entityNumber|propKey, for example
                // "A|E|org.parent", the same format buildRoleDimPropRelat builds to look it up.
                String value = entityPropEntry.getString("app.id") + "|"
                        + entityPropEntry.getString("entitytype.number") + "|"
                        + entityPropEntry.getString("propkey");
                disableEntityProps.add(value);
            }
            // The key is roleId|dimensionId, for example "R1|100"; if two records share the same
            // pair, the later record's list replaces the earlier one.
            String roleDimKey = roleDimDyna.getString("role.id") + "|" + roleDimDyna.getLong("dimension.id");
            // A record with no disabled entries still stores an empty list, and that key alone
            // marks the role as holding the dimension.
            roleDimPropDisable.put(roleDimKey, disableEntityProps);
        }
        return roleDimPropDisable;
    }

    /**
     * 根据启用系统参数，处理角色对应维度属性控制关联数据
     * @param roles             角色 ID 集合
     * @param appId             应用
     * @param entityNum         实体编码
     * @param entityDimPropRelats   维度属性控制关联列表（仅维度属性控制关联数据，无角色属性控制）
     * @param roleDimPropDisable    Map<角色 ID 和维度 ID，该维度对应角色禁用属性表达式列表>
     * @return                  Map<角色 ID，维度属性控制关联列表>
     */
    private static Map<String, List<RoleRuleInfo>> buildRoleDimPropRelat(Set<String> roles, String appId,
                                                                         String entityNum,
                                                                         List<RoleRuleInfo> entityDimPropRelats,
                                                                         Map<String, List<String>> roleDimPropDisable) {
        Map<String, List<RoleRuleInfo>> result = Maps.newHashMapWithExpectedSize(0);
        // The system parameter is read once per call and applies to every role and property in it.
        boolean customEntityDim = PermCheckUtil.getSysParamCustomEntityDim();
        for (String roleId : roles) {
            List<RoleRuleInfo> roleDimPropRelats = Lists.newArrayListWithExpectedSize(16);
            for (RoleRuleInfo entityDimProp : entityDimPropRelats) {
                String roleDimKey = roleId + "|" + entityDimProp.getDimensionId();
                // If the role has no hrcs_roledimension record for this dimension under the
                // function, none of the dimension's properties are added for that role.
                if (!roleDimPropDisable.containsKey(roleDimKey)) {
                    continue;
                }
                // With the parameter off, the disabled lists are ignored, and every property of a
                // dimension the role holds is kept.
                if (!customEntityDim) {
                    // The role is set on a clone because the same entity-level object is reused
                    // for every role in the loop.
                    RoleRuleInfo roleDimProp = (RoleRuleInfo) entityDimProp.clone();
                    roleDimProp.setRoleId(roleId);
                    roleDimPropRelats.add(roleDimProp);
                    continue;
                }
                List<String> disableEntityProps = roleDimPropDisable.get(roleDimKey);
                // Built from the method's own appId and entityNum. For example, appId "A",
                // entityNum "E" and propkey "org" give "A|E|org", and the property is dropped when
                // the list under "R1|100" contains it.
                String entityPropStr = appId + "|" + entityNum + "|"
                        + entityDimProp.getPropkey();
                if (!disableEntityProps.contains(entityPropStr)) {
                    RoleRuleInfo roleDimProp = (RoleRuleInfo) entityDimProp.clone();
                    roleDimProp.setRoleId(roleId);
                    roleDimPropRelats.add(roleDimProp);
                }
            }
            // Roles with no matching dimension still receive an empty list, never a missing key.
            result.put(roleId, roleDimPropRelats);
        }
        return result;
    }

    @Deprecated
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelat(Set<String> roles, String appId, String entityNum,
                                                                      Long funcId, String propKey) {
        Map<String, List<RoleRuleInfo>> data = Maps.newHashMapWithExpectedSize(0);
        if (CollectionUtils.isEmpty(roles)) {
            return data;
        }
        // A true flag means no property filter: every entry for the entity and app is taken.
        boolean flag = HRStringUtils.isEmpty(propKey);
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(16);
        // These filters choose records through their entry fields, and each entry is checked again
        // in the loop below before it is used.
        filterList.add(new QFilter("entry.entitytype", "=", entityNum));
        filterList.add(new QFilter("entry.app", "=", appId));
        filterList.add(new QFilter("role", "in", roles));
        filterList.add(new QFilter("bucafunc", "=", funcId));

        if (!flag) {
            QFilter selfQFilter = new QFilter("entry.propkey", "=", propKey);
            // The like pattern propKey + ".%" matches properties nested under propKey, the same
            // rule as the startsWith check in the loop.
            QFilter cascadeQFilter = new QFilter("entry.propkey", "like", propKey + ".%");
            selfQFilter.or(cascadeQFilter);
            filterList.add(selfQFilter);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] relatDynoArr = helper.query("role,dimension,entry.propkey,entry.entitytype,entry.app,entry.propkey,entry.enable",
                HRPermCommonUtil.listToQFilters(filterList));
        boolean customEntityDim = PermCheckUtil.getSysParamCustomEntityDim();
        for (DynamicObject relatDyno : relatDynoArr) {
            DynamicObjectCollection entryColl = relatDyno.getDynamicObjectCollection("entry");
            String roleId = relatDyno.getString("role.id");
            for (DynamicObject entryDyno : entryColl) {
                String relatPropKey = entryDyno.getString("propkey");
                if (HRStringUtils.equals(entityNum, entryDyno.getString("entitytype.number"))
                        && HRStringUtils.equals(appId, entryDyno.getString("app.id"))
                        && (flag || HRStringUtils.equals(relatPropKey, propKey)
                        || relatPropKey.startsWith(propKey + "."))) {
                    // Unlike the current path, a role appears as a key only once at least one
                    // entry matches.
                    List<RoleRuleInfo> propList = data.computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(16));
                    addRoleDimValue(roleId, entryDyno, relatDyno, propList, customEntityDim);
                }
            }
        }
        LOGGER.info("HRDataPermService getRoleDimPropRelat() dataResult:{}", data);
        // Runs after all roles are built, so that one hrcs_entityctrl query covers the dimensions
        // of every role.
        initCrossot(data, entityNum);
        return data;
    }

    /**
     * 按实体维度属性控制设置角色维度属性的共享类型
     * @param roleDimPropRelat Map<角色 ID，维度属性控制关联列表>
     * @param entityNum        实体编码
     */
    @Deprecated
    private static void initCrossot(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String entityNum) {
        // Dimension IDs are gathered from all roles first, so getDimAuthRange queries once for the
        // whole map.
        Set<Long> dimIdSet = getDimIdSet(roleDimPropRelat);
        List<DimEft> dimAuthRangeList = getDimAuthRange(entityNum, dimIdSet);
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            for (RoleRuleInfo rr : entry.getValue()) {
                // A match needs the same dimension ID and a property key equal up to case. The
                // first such DimEft wins; with no match the rule keeps the authRange it already
                // had.
                Optional<DimEft> first = dimAuthRangeList.stream().filter(it ->
                        it.getDimensionId().equals(rr.getDimensionId()) &&
                                it.getPropKey().equalsIgnoreCase(rr.getPropkey())
                ).findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                rr.setAuthRange(first.get().getAuthRange());
            }
        }

    }

    /**
     * 获取指定实体、指定维度的维度属性控制
     * @param entityNum 实体编码
     * @param dimIdSet  维度 ID 集合
     * @return          维度属性控制列表
     */
    @Deprecated
    public static List<DimEft> getDimAuthRange(String entityNum, Set<Long> dimIdSet) {
        List<DimEft> dimEftLst = Lists.newArrayListWithExpectedSize(16);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(16);
        qFilters.add(new QFilter("entitytype", "=", entityNum));
        // Records are restricted to the entity and to the requested dimensions through the entry
        // dimension field.
        qFilters.add(new QFilter("entryentity.dimension", "in", dimIdSet));
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] dyns = entityCtrlHelper.query(
                "entitytype,entryentity.dimension,entryentity.authrange,entryentity.crossot,entryentity.propkey",
                HRPermCommonUtil.listToQFilters(qFilters));
        List<Long> crossot = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection entryColl = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : entryColl) {
                DynamicObjectCollection croDy = dy.getDynamicObjectCollection("crossot");
                if (Objects.nonNull(croDy)) {
                    // Each row of the multi-select crossot collection gives its fbasedataid
                    // primary key, turned into a long through its string form.
                    crossot = croDy.stream().map(newIt -> Long.parseLong(newIt.getDynamicObject("fbasedataid").getPkValue().toString()))
                            .collect(Collectors.toList());
                }
                String dbPropKey = dy.getString("propkey");
                Long dimensionId = dy.getLong("dimension.id");
                // One DimEft is made per control entry, carrying authrange, the crossot ID list,
                // property key and dimension ID, which initCrossot matches on.
                DimEft dimEft = new DimEft(dy.getString("authrange"), crossot, dbPropKey, dimensionId);
                dimEftLst.add(dimEft);
            }
        }
        return dimEftLst;
    }

    @Deprecated
    private static Set<Long> getDimIdSet(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        // A set, so a dimension shared by several roles or properties is queried once.
        Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            dimIdSet.addAll(entry.getValue().stream().map(RoleRuleInfo::getDimensionId).collect(Collectors.toSet()));
        }
        return dimIdSet;
    }

    @Deprecated
    private static void addRoleDimValue(String roleId, DynamicObject entryDyno, DynamicObject relatDyno,
                                        List<RoleRuleInfo> propList, boolean customEntityDim) {
        // An entry is kept when the parameter is off, or when it is on and the entry is enabled.
        // This matches the current path, where the parameter on drops disabled properties.
        if (!customEntityDim || entryDyno.getBoolean("enable")) {
            // The entity number, property key and enable flag come from the entry; the dimension
            // ID, number and other dimension fields come from the record header.
            RoleRuleInfo roleRuleInfo = new RoleRuleInfo(roleId, entryDyno.getString("entitytype.number"),
                    relatDyno.getLong("dimension.id"), relatDyno.getString("dimension.number"),
                    entryDyno.getString("propkey"), entryDyno.getBoolean("enable"));
            String dimEntityNumber = relatDyno.getString("dimension.entitytype.number");
            roleRuleInfo.setDimEntityNumber(dimEntityNumber);
            roleRuleInfo.setDimensionType(relatDyno.getString("dimension.datasource"));
            roleRuleInfo.setDimensionShowType(relatDyno.getString("dimension.showtype"));
            roleRuleInfo.setOrgFuncId(relatDyno.getLong("dimension.hrbu.id"));
            // 维度对应实体模型属性
            Boolean isHisModel = Boolean.FALSE;
            // Same historical-model rule as in getEntityDimPropRelats: a non-empty dimension
            // entity whose template is not the common one is marked historical.
            if (HRStringUtils.isNotEmpty(dimEntityNumber)) {
                String hisModelType = HisCommonService.getInstance().entityInhRelation(dimEntityNumber);
                if (!HRStringUtils.equals(hisModelType, EnumEntityTpl.COMMON_TPL.getNumber())) {
                    isHisModel = Boolean.TRUE;
                }
            }
            roleRuleInfo.setHisModel(isHisModel);
            propList.add(roleRuleInfo);
        }
    }

    /**
     * 行政组织维度类型ID
     */
    @Deprecated
    public static Long getAdminOrgDimId() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        // Reads the first dimension flagged isadminorg = "1"; the method returns null when none
        // exists.
        DynamicObject dyno = helper.queryOriginalOne("id", new QFilter("isadminorg", "=", "1"));
        if (dyno == null) {
            return null;
        }
        return dyno.getLong("id");
    }

    public static Map<String, List<Map<String, Object>>> getEntityDimList(QFilter entityDimQfilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
        // queryOriginalCollection yields flat rows read by full dotted field names, one per
        // control entry, so the entity number repeats across that entity's entries.
        DynamicObjectCollection dimArr = helper.queryOriginalCollection("entryentity.dimension,entitytype.number,entryentity.ismust,entryentity.propkey", new QFilter[]{entityDimQfilter});
        Map<String, List<Map<String, Object>>> mapResult = Maps.newHashMapWithExpectedSize(dimArr.size());
        for (DynamicObject dy : dimArr) {
            String entityNum = dy.getString("entitytype.number");
            // The dimension field is read as its long ID value, not as a loaded object.
            Long dim = dy.getLong("entryentity.dimension");
            Boolean isMust = dy.getBoolean("entryentity.ismust");
            String propKey = dy.getString("entryentity.propkey");
            Map<String, Object> dimMap = new HashMap<>(2);
            dimMap.put("dim", dim);
            dimMap.put("ismust", isMust);
            dimMap.put("propkey", propKey);
            // Rows are grouped by entity number; each map has the keys dim, ismust and propkey, in
            // query row order.
            mapResult.computeIfAbsent(entityNum, key -> new ArrayList<>(16)).add(dimMap);
        }
        return mapResult;
    }

}
