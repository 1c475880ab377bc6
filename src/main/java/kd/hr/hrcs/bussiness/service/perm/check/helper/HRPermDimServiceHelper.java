/*
 * Holds static lookups for permission dimensions, most of them marked deprecated. They find a
 * dimension id by the admin-org flag or by number, and map roles to the property keys they bind on
 * the admin-org dimension for an app and entity. Others read an entity's org permission type
 * settings and collect the distinct dimension ids in role rule info. Each query builds a new
 * HRBaseServiceHelper for its entity and yields null, 0 or an empty result when nothing matches;
 * only collectEntityDimIds runs no query.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.RoleRuleInfo;

@ExcludeFromJacocoGeneratedReport
public class HRPermDimServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPermDimServiceHelper.class);

    /**
     * 获取行政组织维度ID
     */
    @Deprecated
    public static Long getAdminOrgDimId() {
        // Returns null, not 0, when no dimension row has isadminorg "1".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dyno = helper.queryOriginalOne("id", new QFilter("isadminorg", "=", "1"));
        if (dyno == null) {
            return null;
        }
        return dyno.getLong("id");
    }

    /**
     * 获取给定编码的维度的id
     * 
     * @return 维度ID
     */
    @Deprecated
    public static Long getDimensionIdByNumber(String dimensionNumber) {
        // Returns null when no dimension has the given number.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dyno = helper.queryOriginalOne("id",
            new QFilter("number", "=", dimensionNumber));
        if (dyno == null) {
            return null;
        }
        return dyno.getLong("id");
    }

    /**
     * 获取角色在行政组织维度上关联的属性
     * 
     * @param roles
     *            角色
     * @param appId
     *            应用ID
     * @param entityNum
     *            实体编码
     */

    @Deprecated
    public static Map<String, Set<String>> getRoleDimAdminOrgProp(Set<String> roles, String appId, String entityNum) {
        // Empty or null roles return this empty map without querying; otherwise assembleEntryProps
        // fills it.
        Map<String, Set<String>> result = Maps.newHashMapWithExpectedSize(0);
        if (CollectionUtils.isEmpty(roles)) {
            return result;
        }
        // dimId is null when no admin-org dimension exists, and it is then used as is in the
        // dimension filter.
        Long dimId = getAdminOrgDimId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] relatDynoArr = helper.query("role,entry.propkey,entry.entitytype,entry.app", new QFilter[] {
                new QFilter("entry.entitytype", "=", entityNum), new QFilter("entry.app.id", "=", appId),
                new QFilter("role", "in", roles), new QFilter("dimension", "=", dimId) });

        assembleEntryProps(appId, entityNum, result, relatDynoArr);
        return result;
    }

    @Deprecated
    private static void assembleEntryProps(String appId, String entityNum, Map<String, Set<String>> rolePropsMap, DynamicObject[] relatDynoArr) {
        // Each entry is checked again for both app id and entity number, so only entries matching
        // both add a property key; a role whose entries all differ gets no key at all.
        for (DynamicObject relatDyno : relatDynoArr) {
            DynamicObjectCollection entryColl = relatDyno.getDynamicObjectCollection("entry");
            String roleId = relatDyno.getString("role.id");
            for (DynamicObject entryDyno : entryColl) {
                if (!HRStringUtils.equals(entityNum, entryDyno.getString("entitytype.number"))
                    || !HRStringUtils.equals(appId, entryDyno.getString("app.id"))) {
                    // 应用和实体都需要一致
                    continue;
                }
                // One insertion-ordered set per role, so a property key repeated across entries is
                // kept once, in first-seen order.
                Set<String> propSet = rolePropsMap.computeIfAbsent(roleId, key -> Sets.newLinkedHashSetWithExpectedSize(16));
                propSet.add(entryDyno.getString("propkey"));
            }
        }
    }

    /**
     * 获取给定编码的启用维度的ID
     * 
     * @param dimTypeNumber
     *            维度编码
     * @return 维度ID，不存在时为0
     */
    @Deprecated
    public static Long getDimTypeId(String dimTypeNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        // Only enabled dimensions match, and a miss yields 0L rather than the null returned by the
        // lookups above.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and(new QFilter("number", "=", dimTypeNumber));
        DynamicObject dyno = helper.queryOriginalOne("id", enableFilter);
        return Optional.ofNullable(dyno).map(el -> el.getLong("id")).orElse(0L);
    }

    /**
     * 查询实体的组织权限类型配置
     * 
     * @param entityNum
     *            实体编码
     */
    @Deprecated
    public static DynamicObjectCollection getEntityPermTypeConfig(String entityNum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgpermconfig");
        QFilter qFilter = new QFilter("entitytype", "=", entityNum);
        // Returns every config row for the entity with its id, entity type, property key and
        // permission type; nothing is filtered by property key.
        return helper.queryOriginalCollection("id,entitytype,propkey,orgpermtype", new QFilter[] { qFilter });
    }

    /**
     * 收集角色规则中涉及的维度ID
     *
     * @param roleDimPropRelat
     *            角色-维度影响属性信息
     */
    public static Set<Long> collectEntityDimIds(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        // The set collapses ids repeated across roles; roleDimPropRelat and each of its lists must
        // be non-null, since they are iterated directly.
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(16);
        for (List<RoleRuleInfo> roleDimInfos : roleDimPropRelat.values()) {
            for (RoleRuleInfo info : roleDimInfos) {
                dimIds.add(info.getDimensionId());
            }
        }
        return dimIds;
    }


}
