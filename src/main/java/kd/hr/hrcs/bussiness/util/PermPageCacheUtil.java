/*
 * Keeps the working state of a role-permission editing page as JSON strings, so the page's
 * assigned business functions, apps, dimensions, data permissions and function permission lists
 * persist between requests. Most getters read a key from the held IPageCache, deserialize it, and
 * return an empty collection when nothing is stored; each setter serializes its argument back
 * under the same key. A few catalogues are loaded from service helpers on first read and then
 * memoized in the page cache. Control, group-control and dimension-result data instead live in a
 * static distributed cache shared by all instances, under hash names scoped by account id and by a
 * caller-supplied key. clearControl() drops all three of those hashes for the current page.
 */
package kd.hr.hrcs.bussiness.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 页面缓存类
 */
public class PermPageCacheUtil {

    private static final Log LOGGER = LogFactory.getLog(PermPageCacheUtil.class);
    /**
     * Static, so it is shared by every instance and every page; unlike pageCache, entries written
     * here are reachable from any request that builds the same account-scoped hash name.
     */
    private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("hrcs");
    /**
     * Expiry argument passed with every control and group-control hset; setDimResultSet writes
     * without it.
     */
    private static int CONTROL_TIMEOUT = 600;
    /**
     * The three prefixes below are joined with a page id to form the distributed hash names that
     * clearControl() removes together.
     */
    public static final String GRP_CONTROL_PREFIX = "grpControl_";
    public static final String CONTROL_PREFIX = "control_";
    public static final String DIM_RESULT_PREFIX = "dimResult_";
    /**
     * Joined with a business function id to form a page cache key; getAllDataPerm and
     * clearAllDataPerm only visit ids in the assigned set.
     */
    public static final String DATA_PERM_PREFIX = "dataPerm_";
    public static final String ASSIGNED_DIM_INFO = "assignedDimInfo";
    public static final String REAL_TIME_BUCAFUNC_DIM_INFO = "bucaFuncDimInfo";
    public static final String FUNC_PERM_DATA_LIST = "funcPermDataList";
    public static final String ORIGINAL_FUNC_PERM_DATA_LIST = "originalFuncPermDataList";
    public static final String DO_NOT_SAVE_DIM_GRP = "doNotSaveDimGrp";
    /**
     * Holds every page-scoped key of this class; only the constructors assign it, and setPageCache
     * copies entries into it instead.
     */
    private IPageCache pageCache;
    /**
     * Page-cache key of the key list that addExtraKey seeds and getKeyList reads.
     */
    public static final String KEYLIST = "PermPageCache_KeyList";
    private static final String FIELD_PERM_CACHE = "fieldPermCache";
    public final static String CONTROL_MAP = "controlMap";

    /**
     * Both constructors seed the key list, so any instance built on a page leaves the custom
     * filter keys recorded there.
     */
    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
        addExtraKey();
    }

    public PermPageCacheUtil(IFormView formView, boolean batchSave) {
        // Creates a fresh PageCache bound to the form's page id; batchSave is passed through
        // unchanged.
        this.pageCache = new PageCache(formView.getPageId(), batchSave);
        addExtraKey();
    }

    /**
     * 替换缓存
     *
     * @param pageCache cache
     */
    public void setPageCache(IPageCache pageCache) {
        // Copies every entry of the argument into the held cache with put, keeping the same cache
        // object, so other holders of that object see the copied data.
        this.pageCache.put(pageCache.getAll());
    }

    /**
     * 获取队形全部业务单元和业务能力的map对象
     *
     * @return 业务单元和业务能力map
     */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        // Lazy load: the first call on a page fetches the catalogue and stores its JSON under
        // "businessList"; later calls only deserialize. Source changes made after the first load
        // are therefore not seen on this page until the key is removed.
        String allHrBuCaFuncJson = pageCache.get("businessList");
        Map<String, Map<String, Object>> allHrBuCaFuncMap;
        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            allHrBuCaFuncMap = HrbuCaControlHelper.getAllHRBuCaFuncMapForPerm();
            pageCache.put("businessList", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            // Deserialized as a raw Map and returned through an unchecked assignment.
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }
        return allHrBuCaFuncMap;
    }

    /**
     * 获取全部应用与功能
     *
     * @return 全部应用map对象
     */
    public Map<String, Map<String, String>> getAllAppHrBuCaMap() {
        String allHrBuCaFuncJson = pageCache.get("allAppBucaMap");
        Map<String, Map<String, String>> allHrBuCaFuncMap;
        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            // Same memoizing pattern under "allAppBucaMap", with null passed as the helper's
            // argument.
            allHrBuCaFuncMap = RoleServiceHelper.getAppBuCaFuncMap(null);
            pageCache.put("allAppBucaMap", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }
        return allHrBuCaFuncMap;
    }

    /**
     * 获取当前角色已分配业务功能ID集合
     */
    public Set<String> getAssignedHrBuCaSet() {
        String currentBuCaFuncJson = pageCache.get("assignedBuCaIds");
        // Starts from a new mutable set, so a missing or empty key yields an empty set, never
        // null.
        Set<String> hrBuCaFuncSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(currentBuCaFuncJson)) {
            hrBuCaFuncSet = SerializationUtils.fromJsonString(currentBuCaFuncJson, Set.class);
        }
        return hrBuCaFuncSet;
    }

    /**
     * 设置已分配业务功能
     */
    public void setAssignedHrBuCaSet(Set<String> hrBuCaFuncIds) {
        // The stored set drives getAssignedHrBuCaMap, getAllDataPerm and clearAllDataPerm.
        this.getPageCache().put("assignedBuCaIds", SerializationUtils.toJsonString(hrBuCaFuncIds));
    }

    public Set<String> getAssignedAppSet() {
        String assignedAppJson = pageCache.get("assignedAppIds");
        Set<String> assignedAppIdSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(assignedAppJson)) {
            assignedAppIdSet = SerializationUtils.fromJsonString(assignedAppJson, Set.class);
        }
        return assignedAppIdSet;
    }

    public void setAssignedAppSet(Set<String> appSet) {
        this.pageCache.put("assignedAppIds", SerializationUtils.toJsonString(appSet));
    }

    /**
     * Reads "assignedCloudIds"; this class writes that key only through the generic put.
     */
    public Set<String> getAssignedCloudSet() {
        String assignedCloudJson = pageCache.get("assignedCloudIds");
        Set<String> assignedCloudIdSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(assignedCloudJson)) {
            assignedCloudIdSet = SerializationUtils.fromJsonString(assignedCloudJson, Set.class);
        }
        return assignedCloudIdSet;
    }

    /**
     * 获取已分配应用功能
     *
     * @return 应用map
     */
    public Map<String, Map<String, String>> getAssignedAppHrBuCaMap() {
        // For each assigned app id, looks up its entry in the full catalogue. An id absent from
        // the catalogue maps to null instead of being skipped: assigned {"A1","A9"} with only A1
        // catalogued gives {A1: ..., A9: null}.
        Set<String> assignedAppSet = getAssignedAppSet();

        Map<String, Map<String, String>> allAppBuCaMap = getAllAppHrBuCaMap();
        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(assignedAppSet.size());
        for (String appId : assignedAppSet) {
            resultMap.put(appId, allAppBuCaMap.get(appId));
        }
        return resultMap;
    }

    /**
     * 获取已分配业务
     *
     * @return 业务Map
     */
    public Map<String, Map<String, Object>> getAssignedHrBuCaMap() {
        // Same lookup for business functions; the first call on a page also triggers the catalogue
        // load.
        Set<String> assignedHrBuCaSet = getAssignedHrBuCaSet();

        Map<String, Map<String, Object>> allHrBuCaMap = getAllHrBuCaMap();
        Map<String, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(assignedHrBuCaSet.size());
        for (String buCaId : assignedHrBuCaSet) {
            resultMap.put(buCaId, allHrBuCaMap.get(buCaId));
        }
        return resultMap;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public final void addExtraKey() {
        List<String> keyList = this.getKeyList();
        // getKeyList never returns null, so this check reduces to emptiness. The seven custom
        // filter keys are seeded only when the stored list is absent or empty, so a second
        // construction on the same page cache does not append duplicates.
        if (keyList != null && keyList.size() == 0) {
            keyList.add("CustomFilter_OrgIds");
            keyList.add("CustomFilter_DimObjIds");
            keyList.add("CustomFilter_UserIds");
            keyList.add("CustomFilter_RoleIds");
            keyList.add("CustomQFilter_DimObjIds");
            keyList.add("CustomQFilter_UserIds");
            keyList.add("CustomQFilter_RoleIds");
            pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
        }

    }

    public String get(String key) {
        return this.pageCache.get(key);
    }

    public List<String> getKeyList() {
        // Returns a raw List. When the key is missing it returns a new ArrayList, and edits to the
        // returned list are not stored until written back with put.
        String keyListValue = this.pageCache.get(KEYLIST);

        List keyList;
        if (StringUtils.isNotEmpty(keyListValue)) {
            keyList = SerializationUtils.fromJsonString(keyListValue, List.class);
        } else {
            keyList = new ArrayList();
        }

        return keyList;
    }

    public void put(String key, String value) {
        this.pageCache.put(key, value);
    }

    public void remove(String key) {
        this.pageCache.remove(key);
    }

    /**
     * The unchecked cast lets the caller's declared type choose T, and element types are never
     * checked. A missing key, an empty string, or an empty deserialized map all yield a fresh
     * HashMap, so callers can mutate the result without null checks.
     */
    public <T> T getMapData(String key) {
        String json = pageCache.get(key);
        if (HRStringUtils.isEmpty(json)) {
            return (T) new HashMap<>(16);
        }
        Map resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (CollectionUtils.isEmpty(resultMap)) {
            return (T) new HashMap<>(16);
        }
        return (T) resultMap;
    }

    /**
     * A missing or empty key gives a new empty ArrayList; a stored "[]" is deserialized as usual.
     */
    public <T> T getListData(String key) {
        String json = pageCache.get(key);
        if (HRStringUtils.isEmpty(json)) {
            return (T) Lists.newArrayList();
        }
        return (T) SerializationUtils.fromJsonString(json, List.class);
    }

    /**
     * Result keys are business function ids from the assigned set. Stored data perms for ids no
     * longer assigned are ignored, and assigned ids with no stored value are left out.
     */
    public Map<String, RoleDataPermModel> getAllDataPerm() {
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        this.getAssignedHrBuCaSet().forEach(key -> {
            String value = this.pageCache.get(DATA_PERM_PREFIX + key);
            if (HRStringUtils.isNotEmpty(value)) {
                result.put(key, SerializationUtils.fromJsonString(value, RoleDataPermModel.class));
            }
        });
        return result;
    }

    public void addAllDataPerm(Map<String, RoleDataPermModel> map) {
        // Each entry is written under DATA_PERM_PREFIX plus its key; the assigned set is not
        // changed.
        map.forEach(this::addDataPerm);
    }

    /**
     * Returns null when nothing is stored for the id.
     */
    public RoleDataPermModel getDataPerm(String buFuncId) {
        String value = this.pageCache.get(DATA_PERM_PREFIX + buFuncId);
        if (HRStringUtils.isNotEmpty(value)) {
            return SerializationUtils.fromJsonString(value, RoleDataPermModel.class);
        }
        return null;
    }

    public void addDataPerm(String buFuncId, RoleDataPermModel roleDimGrpMap) {
        pageCache.put(DATA_PERM_PREFIX + buFuncId, SerializationUtils.toJsonString(roleDimGrpMap));
    }

    public void clearAllDataPerm() {
        // Removes entries only for ids currently in the assigned set. If old entries must go too,
        // call it before the assigned set is replaced.
        this.getAssignedHrBuCaSet().forEach(buFuncId -> pageCache.remove(DATA_PERM_PREFIX + buFuncId));
    }

    public void addControl(String cacheKey, String key, Map<String, Object> roleDimGrpMap) {
        // The hash name becomes account id + "_hrcs_" + cacheKey; for example, account "100" and
        // "control_P1" give "100_hrcs_control_P1".
        cacheKey = getAccCacheKey(cacheKey);
        // A null map deletes the field instead of storing a serialized null.
        if (Objects.isNull(roleDimGrpMap)) {
            CACHE.remove(cacheKey, key);
        } else {
            // getBytes uses the platform default charset; the readers decode with new
            // String(bytes), which uses the same charset.
            CACHE.hset(cacheKey, key.getBytes(), SerializationUtils.toJsonString(roleDimGrpMap).getBytes(), CONTROL_TIMEOUT);
        }
    }

    private String getAccCacheKey(String cacheKey) {
        return CacheKeyUtil.getAcctId() + "_hrcs_" + cacheKey;
    }

    /**
     * Returns null when the field is missing or holds zero bytes.
     */
    public Map<String, Object> getControl(String cacheKey, String key) {
        cacheKey = getAccCacheKey(cacheKey);
        byte[] value = CACHE.hget(cacheKey, key.getBytes());
        if (Objects.nonNull(value) && value.length > 0) {
            return SerializationUtils.fromJsonString(new String(value), Map.class);
        }
        return null;
    }

    public Map<String, Map<String, Object>> getAllControl(String cacheKey) {
        cacheKey = getAccCacheKey(cacheKey);
        // Field names are decoded back to strings, and fields with empty values are skipped.
        Map<byte[], byte[]> cacheResult = CACHE.hgetAll(cacheKey);
        Map<String, Map<String, Object>> result = new HashMap<>(cacheResult.size());
        cacheResult.forEach((key, valueBytes) -> {
            if (null != valueBytes && valueBytes.length > 0) {
                Map<String, Object> tempValue = SerializationUtils.fromJsonString(new String(valueBytes), Map.class);
                result.put(new String(key), tempValue);
            }
        });
        return result;
    }

    /**
     * 获取字段权限数据
     *
     * @return 字段权限对象集合
     */
    public Map<String, UserRoleFieldPermInfo> getFieldPermData() {
        String jsonStr = this.pageCache.get(FIELD_PERM_CACHE);
        return FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
    }

    public void clearControl(String cacheKey) {
        cacheKey = getAccCacheKey(cacheKey);
        // Removes the whole hash with all its fields, not a single entry.
        CACHE.remove(cacheKey);
    }

    /**
     * Get the list of selected controllers of the dimension group
     *
     * @param cacheKey  The page id
     * @param key The dimension group ID
     * @return The list of controlled functional ids
     */
    public List<String> getGrpControlList(String cacheKey, String key) {
        // Returns an empty list, never null, when the field is missing.
        cacheKey = getAccCacheKey(cacheKey);
        byte[] valueBytes = CACHE.hget(cacheKey, key.getBytes());
        if (null != valueBytes && valueBytes.length > 0) {
            return SerializationUtils.fromJsonStringToList(new String(valueBytes), String.class);
        }
        return new ArrayList<>(0);
    }

    /**
     * Set the control relationship of the dimension group
     *
     * @param cacheKey  The page id
     * @param key The dimension group ID
     * @param values The list of controlled ids
     */
    public void setGrpControlList(String cacheKey, String key, Collection<String> values) {
        cacheKey = getAccCacheKey(cacheKey);
        // A null or empty collection deletes the field, so an unset group and a group with no
        // controlled ids both read back as an empty list.
        if (Objects.nonNull(values) && !values.isEmpty()) {
            CACHE.hset(cacheKey, key.getBytes(), SerializationUtils.toJsonString(values).getBytes(), CONTROL_TIMEOUT);
        } else {
            CACHE.remove(cacheKey, key);
        }
    }

    /**
     * Drops the whole hash, like clearControl(String).
     */
    public void clearGrpControlList(String cacheKey) {
        cacheKey = getAccCacheKey(cacheKey);
        CACHE.remove(cacheKey);
    }

    /**
     * Set the dim map into cache
     *
     * @param dimInfoMap dim info into cache
     */
    public void setAssignedDimIntoCache(Map<String, Map<String, Object>> dimInfoMap) {
        // Replaces the whole ASSIGNED_DIM_INFO value with no merge.
        this.pageCache.put(ASSIGNED_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    public Map<String, Map<String, Map<String, Object>>> getRealTimeBuCaFuncDim() {
        // An absent key yields an empty map through getMapData.
        return getMapData(REAL_TIME_BUCAFUNC_DIM_INFO);
    }

    public void setRealTimeBuCaFuncDim(Map<String, Map<String, Map<String, Object>>> dimInfoMap) {
        this.pageCache.put(REAL_TIME_BUCAFUNC_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    /**
     * Set the dim map into cache
     *
     * @param roleId The role id
     */
    public void setAssignedDimIntoCache(String roleId) {
        // Queries hrcs_roledimension rows whose role equals roleId, selecting only the dimension
        // reference.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] dynamicObjects = helper.query("dimension", new QFilter[]{new QFilter("role", "=", roleId)});
        // Rows with an empty dimension id are dropped. The map is keyed by dimension id, and the
        // merge function keeps the first row, so a dimension linked twice does not make toMap
        // throw.
        Map<String, Map<String, Object>> dimInfoMap = Arrays.stream(dynamicObjects)
                .filter(item -> HRStringUtils.isNotEmpty(item.getString("dimension.id")))
                .collect(Collectors.toMap(item -> item.getString("dimension.id"), item -> {
            Map<String, Object> dimMap = new HashMap<>(16);
            dimMap.put("dimId", item.getString("dimension.id"));
            dimMap.put("dimensionNumber", item.getString("dimension.number"));
            dimMap.put("showType", item.getString("dimension.showtype"));
            dimMap.put("dataSource", item.getString("dimension.datasource"));
            dimMap.put("dimensionName", item.getString("dimension.name"));
            String showType = item.getString("dimension.showtype");
            // Only checkbox dimensions get enum lists. Both lists come from the same entry
            // collection in the same order, so index i pairs a value with its id: entries (a, 11)
            // and (b, 12) give enumList [a, b] and enumIdList [11, 12].
            if (HRStringUtils.equals("checkbox", showType)) {
                DynamicObjectCollection dimEnumColl = item.getDynamicObjectCollection("dimension.entry");
                List<String> valueList = dimEnumColl.stream()
                        .map(enumItem -> enumItem.getString("value")).collect(Collectors.toList());
                List<Long> idList = dimEnumColl.stream().map(enumItem -> enumItem.getLong("id")).collect(Collectors.toList());
                dimMap.put("enumList", valueList);
                dimMap.put("enumIdList", idList);
            }
            return dimMap;
        }, (oldValue, newValue) -> oldValue));
        // Overwrites any previously cached dimension info for the page.
        this.setAssignedDimIntoCache(dimInfoMap);
    }

    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        return getMapData(ASSIGNED_DIM_INFO);
    }

    public List<Map<String, String>> getFuncPermDataList() {
        return getListData(FUNC_PERM_DATA_LIST);
    }

    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    public List<Map<String, String>> getRoleFuncPermDataList() {
        // Reads the "rolePerms" key; a missing key gives an empty list.
        return getListData("rolePerms");
    }

    public List<Map<String, String>> getOriginalFuncPermDataList() {
        return getListData(ORIGINAL_FUNC_PERM_DATA_LIST);
    }

    public void setOriginalFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(ORIGINAL_FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        // Shape is function id to an inner key to a dimension info map; a missing key gives an
        // empty map.
        return getMapData("hrBuFuncDimMap");
    }

    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return getMapData("originalHrBuFuncDimMap");
    }

    public Map<String, Set<String>> getRoleDimData() {
        return getMapData("roleDimMapInDb");
    }

    public void setRoleDimData(Map<String, Set<String>> roleDimData) {
        pageCache.put("roleDimMapInDb", SerializationUtils.toJsonString(roleDimData));
    }

    /**
     * Get the single ids of the functional weight dimension, filtering out the same dims
     *
     * @return The single ids
     */
    public Map<String, Map<String, String>> getAssignedDim() {
        // Flattens the nested map into one entry per dimension per function, keyed dimId#funcId.
        // The dimension id comes from the info's "dimId", not from the inner map key. For example,
        // F1 and F2 both holding D1 give "D1#F1" and "D1#F2", and a repeated pair collapses into
        // one entry.
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = getAssignedHrBuCaDim();
        Map<String, Map<String, String>> assignedDimMap = Maps.newHashMapWithExpectedSize(16);
        assignedHrBuCaDim.forEach((hrBuCaFuncId, dimMap) -> dimMap.forEach((key, dimInfo) -> {
            String dimId = (String) dimInfo.get("dimId");
            Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
            tempMap.put("buCaFuncId", hrBuCaFuncId);
            tempMap.put("dimId", dimId);
            tempMap.put("dimensionNumber", (String) dimInfo.get("dimensionNumber"));
            assignedDimMap.put(dimId + "#" + hrBuCaFuncId, tempMap);
        }));
        return assignedDimMap;
    }

    public void setAssignedHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("hrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("originalHrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    public void clearAssignedHrBuCaDim() {
        // Removes only the current map; the "originalHrBuFuncDimMap" copy stays.
        pageCache.remove("hrBuFuncDimMap");
    }

    public void setAssignedAppEntity(Map<String, List<String>> appEntityMap) {
        this.pageCache.put("assignedAppEntityMap", SerializationUtils.toJsonString(appEntityMap));
    }

    public Map<String, List<String>> getAssignedAppEntity() {
        // A raw cast adapts the generic result to the nested value type.
        return (Map) getMapData("assignedAppEntityMap");
    }

    public void setDoNotSaveDimGrp() {
        // The flag stays set until the key is removed, for example with
        // remove(DO_NOT_SAVE_DIM_GRP); the getter is true only for the exact string "1".
        pageCache.put(DO_NOT_SAVE_DIM_GRP, "1");
    }

    public boolean getDoNotSaveDimGrp() {
        return HRStringUtils.equals("1", pageCache.get(DO_NOT_SAVE_DIM_GRP));
    }

    /**
     * 多云环境更新已分配的功能
     */
    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedCloudBuCaFunc) {
        // Takes the union of every cloud's function ids, so overlaps collapse: {c1: [f1, f2], c2:
        // [f2]} gives {f1, f2}. When the union is empty, the previously stored assigned set is
        // left unchanged rather than cleared.
        Set<String> assignedBuCaFuncSet = Sets.newHashSetWithExpectedSize(16);
        assignedCloudBuCaFunc.values().forEach(assignedBuCaFuncSet::addAll);
        if (!CollectionUtils.isEmpty(assignedBuCaFuncSet)) {
            setAssignedHrBuCaSet(assignedBuCaFuncSet);
        }
    }

    /**
     * 保存所有选中的实体对应的功能
     * entityId:{buFuncId: buFuncName}
     */
    public void setEntityBuCaFuncMap(Map<String, Map<String, String>> entityBuCaFuncMap) {
        // Null or empty input removes the key, so the getter then returns an empty map.
        if (CollectionUtils.isEmpty(entityBuCaFuncMap)) {
            this.pageCache.remove("assignedEntityBuCaFuncMap");
            return;
        }

        this.pageCache.put("assignedEntityBuCaFuncMap", SerializationUtils.toJsonString(entityBuCaFuncMap));
    }

    /**
     * 获取实体与导航的映射
     */
    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        // Jackson with a TypeReference keeps the inner maps typed as Map<String,String>. A parse
        // failure logs the raw JSON and returns the empty map created above.
        ObjectMapper mapper = new ObjectMapper();

        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        String json = get("assignedEntityBuCaFuncMap");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, Map<String, String>>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse assignedEntityBuCaFuncMap error :" + json);
        }
        return result;
    }

    public void setOriginalDataPerm(Map<String, RoleDataPermModel> roleDataPermModelMap) {
        this.pageCache.put("originalRoleDimensionGroup", SerializationUtils.toJsonString(roleDataPermModelMap));
    }

    /**
     * Same pattern for RoleDataPermModel values: missing JSON or a parse failure yields an empty
     * map, never null.
     */
    public Map<String, RoleDataPermModel> getOriginalDataPermMap() {
        ObjectMapper mapper = new ObjectMapper();

        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        String json = get("originalRoleDimensionGroup");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            result = mapper.readValue(json, new TypeReference<Map<String, RoleDataPermModel>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse originalRoleDimensionGroup error :" + json);
        }
        return result;
    }

    /**
     * 数据权限树，已选中的值
     */
    public Set<String> getDimResultSet(String cacheKey) {
        // Unions the sets stored under every field of the hash: g1 ["x","y"] and g2 ["y","z"] give
        // {x, y, z}. Fields with empty values are skipped.
        cacheKey = getAccCacheKey(cacheKey);
        Map<byte[], byte[]> cacheResult = CACHE.hgetAll(cacheKey);
        Set<String> result = new HashSet<>(cacheResult.size());
        cacheResult.forEach((key, value) -> {
            if (Objects.nonNull(value) && value.length > 0) {
                result.addAll(SerializationUtils.fromJsonString(new String(value), Set.class));
            }
        });
        return result;
    }

    public void setDimResultSet(String cacheKey, String key, Set<String> dimResultIds) {
        cacheKey = getAccCacheKey(cacheKey);
        // Writes without the CONTROL_TIMEOUT argument that the control setters pass.
        CACHE.hset(cacheKey, key.getBytes(), SerializationUtils.toJsonString(dimResultIds).getBytes());
    }

    public void clearDimResult(String cacheKey) {
        cacheKey = getAccCacheKey(cacheKey);
        CACHE.remove(cacheKey);
    }

    public void clearControl() {
        // All three hash names come from the current page id. Each hash is removed entirely, and
        // the names are independent, so the order of the removals does not matter.
        String pageId = this.getPageCache().getPageId();
        String grpControlCacheKey = GRP_CONTROL_PREFIX + pageId;
        String controlCacheKey = CONTROL_PREFIX + pageId;
        String dimResultCacheKey = DIM_RESULT_PREFIX + pageId;
        // 移除当前数据权限界面中分组维度与控制有关的全部缓存
        clearGrpControlList(grpControlCacheKey);
        // 移除本次操作过程中产生的维度控制关系
        clearControl(controlCacheKey);
        clearDimResult(dimResultCacheKey);
    }

}
