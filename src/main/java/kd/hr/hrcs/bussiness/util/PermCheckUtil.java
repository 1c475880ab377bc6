/*
 * Static helpers for the permission code. They resolve filter property keys to full field names
 * from entity metadata, and read boolean application parameters from the cache for the BU root
 * organisation. They also build SQL parameter arrays with IN-clause placeholders, and normalise
 * custom parameter maps. splitId emits one "?" per element of a set, and assembleParams puts that
 * set's elements first in the same array, so the placeholders line up with the leading values when
 * both are given the same set.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class PermCheckUtil {

    private static final Log LOGGER = LogFactory.getLog(PermCheckUtil.class);

    /**
     * 格式化标准过滤字段，添加主实体。
     */
    public static String convertFilterFieldProp(String entityNumber, String propKey) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterField filterField = FilterField.create(mainEntityType, propKey);
        // When no filter field can be built for propKey, the key is returned unchanged rather than
        // failing.
        if (Objects.isNull(filterField)) {
            return propKey;
        }
        return filterField.getFullFieldName();
    }

    /**
     * 直接读取“权限变更通知”参数
     */
    public static boolean getSysParamAuthorityChangeNotice() {
        // The first two parameters are read from one app id and the last two from another; each is
        // fetched through getSysParamCommon.
        return getSysParamCommon("83bfebc8000037ac", "authoritychangenotice");
    }

    /**
     * 直接读取“自动分配员工HR许可”参数
     */
    public static boolean getSysParamAutoAssignLicense() {
        return getSysParamCommon("83bfebc8000037ac", "enablepermtolic");
    }


    /**
     * 直接读取“限制分配维度属性值范围（基于当前服务中心）”参数
     */
    public static boolean getSysParamLimitAssignDimRange() {
        return getSysParamCommon("15NPDX/GJFOO", "limitassigndimrange");
    }


    /**
     * 直接读取「全局“拆分”设置」参数
     */
    public static boolean getSysParamCustomEntityDim() {
        return getSysParamCommon("15NPDX/GJFOO", "customentitydim");
    }

    private static boolean getSysParamCommon(String appId, String paramKey) {
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        // The organisation is always the BU root org, so every caller reads the same org-level
        // value from the parameter cache.
        apm.setOrgId(OrgServiceUtil.getBuRootOrgId());
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
        LOGGER.info("getSysParamCommon appId:{},paramKey:{},paramValue: {}, class:{}.", appId, paramKey, paramValue,
                paramValue == null ? null : paramValue.getClass());
        // ObjectUtils.isEmpty treats null and empty strings, collections, maps and arrays as
        // empty, so a missing parameter reads as false.
        if (ObjectUtils.isEmpty(paramValue)) {
            return false;
        }
        // Only a value whose toString equals "true" gives true; for example, Boolean.TRUE gives
        // "true", while "1" or "yes" give false.
        return HRStringUtils.equals("true", paramValue.toString());
    }

    /**
     * Uses raw types, with the set's elements first in its iteration order and then otherParams in
     * order; for example, set {5, 7} with "a" gives [5, 7, "a"].
     */
    public static Object[] assembleParams(Set set, Object... otherParams) {
        ArrayList sqlParams = Lists.newArrayList(set);
        // The map step calls add for each value as a side effect, and the collected set of
        // booleans is discarded.
        Arrays.stream(otherParams).map(sqlParams::add).collect(Collectors.toSet());
        return sqlParams.toArray();
    }

    /**
     * 按集合元素个数拼接 SQL 占位符，形如 (?,?,?)
     */
    public static String splitId(Set idSet) {
        // An empty set yields "()"; three elements yield "(?,?,?)".
        return "(" + idSet.stream().map(obj -> "?").collect(Collectors.joining(",")) + ")";
    }


    public static Map<String, Object> nullGuard(Map<String, Object> customParam) {
        // A null or empty map is replaced by a new mutable map, but a non-empty one is returned as
        // the same instance, so callers writing to the result write into their own map.
        if (Objects.isNull(customParam) || customParam.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return customParam;
    }

    /**
     * 仅保留 isLookUp 及以 hr_dataperm_ 开头的参数
     */
    public static Map<String, Object> trimInvalidParam(Map<String, Object> customParam) {
        if (Objects.isNull(customParam) || customParam.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(customParam.size());
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            String key = entry.getKey();
            // Empty keys are skipped before startsWith is called on them.
            if (HRStringUtils.isEmpty(key)) {
                continue;
            }
            // The key must match "isLookUp" exactly; for example, {isLookUp, hr_dataperm_org,
            // other} keeps the first two, and the input map is never modified.
            if (HRStringUtils.equals(key, "isLookUp") || key.startsWith("hr_dataperm_")) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

}
