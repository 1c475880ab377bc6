/*
 * Loads a role's data permission setup into a map of RoleDataPermModel keyed by capability
 * (bucafunc) id, and hands it to the page cache. loadPermData reads the role's BU rows, then its
 * entity and basic-data rule rows, then calls doLoadDimData and doReLoadDimData for the normal and
 * common dimension groups, and finally records disabled dimension links. Every step writes into
 * the same map, reusing a model created by an earlier step or creating one with computeIfAbsent.
 * getStructProject and getDimensionValName look up the display struct project and name of each
 * dimension value. loadDimData runs only the two dimension-group passes and returns a fresh map
 * without touching the cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * Holds no instance state: every method is static and builds its maps per call, so the only shared
 * state is what callers pass in and the PermPageCacheUtil written at the end of loadPermData.
 */
@ExcludeFromJacocoGeneratedReport
public class RoleDataPermHelper {

    private static final Log LOGGER = LogFactory.getLog(RoleDataPermHelper.class);


    /**
     * Builds the full permission model for the role in the form's roleId custom parameter. The BU
     * pass must run before the rule pass, because rules join models that BU rows created under the
     * same capability id. The results go to permPageCacheUtil only after all passes finish.
     */
    public static void loadPermData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);
        Map<String, Map<String, String>> assignedAppBuCaMap = permPageCacheUtil.getAssignedAppHrBuCaMap();
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        // The form must be opened with a roleId custom parameter, since toString is called on it
        // directly.
        String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        LOGGER.info("Begin load perm data.");
        // Each returned row is a rule header for one app and entity type, with two entry
        // collections: entity rules per permission item, and basic-data rules per property.
        DynamicObject[] dataRules = dataRuleHelper.query("app,entitytype,roledataruleentry.permitem,roledataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propentnum", new QFilter[]{
                new QFilter("role", "=", roleId)
        });
        LOGGER.info("Begin load hrBus data.");
        DynamicObject[] hrBus = roleBuHelper.queryOriginalArray("org.id,org.number,org.name,containssub,hrbucafunc", new QFilter[]{
                new QFilter("role", "=", roleId)
        });
        LOGGER.info("End load perm data. size: {}.", hrBus.length);
        // Groups BU rows by hrbucafunc, creating a model with that (long) id the first time a
        // capability is seen. A row with an empty org.id still creates the model and its empty org
        // map before returning, so the capability appears even with no orgs.
        Arrays.stream(hrBus).forEach(hrBu -> {
            String hrBuCaFuncId = hrBu.getString("hrbucafunc");
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(hrBuCaFuncId);
            Map<String, Map<String, Object>> hrBuMap;
            if (roleDataPermModel == null) {
                roleDataPermModel = new RoleDataPermModel(Long.parseLong(hrBuCaFuncId));
                hrBuMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModelMap.put(hrBuCaFuncId, roleDataPermModel);
            } else {
                // A model seen before keeps its org map, so orgs from several rows of the same
                // capability add up in one map, keyed by org id.
                hrBuMap = roleDataPermModel.getOrgMapWithoutProcess();
                if (hrBuMap == null) {
                    hrBuMap = Maps.newHashMapWithExpectedSize(16);
                }
            }
            roleDataPermModel.setOrgMap(hrBuMap);
            String hrBuId = hrBu.getString("org.id");
            if (HRStringUtils.isEmpty(hrBuId)) {
                return;
            }
            Map<String, Object> hrBuInfo = Maps.newHashMapWithExpectedSize(16);
            hrBuInfo.put("id", hrBuId);
            hrBuInfo.put("name", hrBu.getString("org.name"));
            hrBuInfo.put("number", hrBu.getString("org.number"));
            // containssub is stored as returned; the page reads it back under includeSub.
            hrBuInfo.put("includeSub", hrBu.get("containssub"));
            hrBuMap.put(hrBuId, hrBuInfo);
            roleDataPermModel.setOrgMap(hrBuMap);
        });
        LOGGER.info("End process hrbu.");

        //查询维度基础信息
        List<Long> dimensionIds = assignedHrBuCaDim.values().stream().flatMap(it -> it.keySet().stream().map(Long::parseLong)).collect(Collectors.toList());
        // Indexes dimension headers by id string; the merge function keeps the first row if an id
        // repeats. The dimension-group passes use this map to build rows for dimensions that are
        // assigned but not saved.
        Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,datasource,entitytype,showtype",
                        new QFilter[]{new QFilter("id", "in", dimensionIds)}))
                .collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it, (oldValue, newValue) -> oldValue));

        LOGGER.info("Got assignedAppBuCaMap:【{}】 from loadPermData.", assignedAppBuCaMap);
        Arrays.stream(dataRules).forEach(mainDataRule -> {
            String appId = mainDataRule.getString("app");
            String entityType = mainDataRule.getString("entitytype");
            // The app#entitytype key separates rules of different entities under one capability;
            // app 12 with entity type E gives 12#E.
            String key = appId + "#" + entityType;
            //来转换新老bucafunc
            String buCaFuncId = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityType, appId);
            // The model may already exist from the BU pass; if not, one is created without an id
            // and holds only rules.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(buCaFuncId);
            RoleDataRuleMainModel roleDataRuleMainModel;
            if (roleDataPermModel == null) {
                roleDataPermModel = new RoleDataPermModel();
                roleDataRuleMainModel = new RoleDataRuleMainModel();
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
                appEntity2DataRules.put(key, roleDataRuleMainModel);
                roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
                roleDataPermModelMap.put(buCaFuncId, roleDataPermModel);
            } else {
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
                // Covers a model that exists but has no rule map yet, for example one made by the
                // BU pass, so the rule main model is always registered under the key before it is
                // filled.
                if (CollectionUtils.isEmpty(appEntity2DataRules)) {
                    appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
                    roleDataRuleMainModel = new RoleDataRuleMainModel();
                    appEntity2DataRules.put(key, roleDataRuleMainModel);
                    roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
                } else {
                    roleDataRuleMainModel = appEntity2DataRules.get(key);
                    if (Objects.isNull(roleDataRuleMainModel)) {
                        roleDataRuleMainModel = new RoleDataRuleMainModel();
                        appEntity2DataRules.put(key, roleDataRuleMainModel);
                    }
                }
            }
            //添加业务实体规则
            DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("roledataruleentry");
            // The entity-rule map is rebuilt for each header and replaces the previous map at
            // setDataRuleMap. If two headers share an app#entitytype key, the later header's rules
            // replace the earlier one's.
            Map<String, RoleDataRuleEntryModel> dataRuleMap = new HashMap<>(16);
            if (!CollectionUtils.isEmpty(dataRuleEntry)) {
                for (DynamicObject dataRuleDyna : dataRuleEntry) {
                    //同一个数据规则包含多个权限项的,在model中把权限项进行合并
                    String dataRuleId = dataRuleDyna.getString("datarule.id");
                    RoleDataRuleEntryModel dataRuleEntryModel = dataRuleMap.get(dataRuleId);
                    String permItemId = dataRuleDyna.getString("permitem.id");
                    if (Objects.isNull(dataRuleEntryModel)) {
                        List<String> permItemList = Lists.newArrayList(permItemId);
                        dataRuleEntryModel = new RoleDataRuleEntryModel(entityType, permItemList, dataRuleId);
                        dataRuleMap.put(dataRuleId, dataRuleEntryModel);
                    } else {
                        dataRuleEntryModel.getPermItem().add(permItemId);
                    }
                }
            } else {
                //如果dataRuleEntry为空，放一个虚拟数据rule
                dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
            }
            roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
            //添加基础资料数据行
            DynamicObjectCollection bdDataRuleEntry = mainDataRule.getDynamicObjectCollection("hrcs_rolebdruleentry");
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new HashMap<>(16);
            if (!CollectionUtils.isEmpty(bdDataRuleEntry)) {
                // Basic-data rules are keyed by propkey, so a later row with the same propkey
                // replaces an earlier one. Rows with an empty propkey are skipped. emptyFlag is
                // added only when the collection itself is empty, so if every row is skipped the
                // map stays empty.
                bdDataRuleEntry.forEach(bdDataRule -> {
                    String propKey = bdDataRule.getString("propkey");
                    if (HRStringUtils.isEmpty(propKey)) {
                        return;
                    }
                    String propEntNum = bdDataRule.getString("propentnum");
                    String dataRuleId = bdDataRule.getString("bddatarule.id");
                    bdDataRuleMap.put(propKey, new RoleBdDataRuleEntryModel(entityType, dataRuleId, propKey, propEntNum));
                });
            } else {
                bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
            }
            //如果基础资料数据行为空，放一个虚拟数据bddatarule
            roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
        });
        LOGGER.info("End process dataRules.");

        //加载维度组数据
        doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);
        LOGGER.info("End process dimData.");
        doReLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);
        LOGGER.info("End process reDimData.");
        //加载角色维度关联数据
        HRBaseServiceHelper roleDimRelatHelper = new HRBaseServiceHelper("hrcs_roledimension");
        //用于筛选出停用的管控记录
        DynamicObjectCollection roleDimRelatColl = roleDimRelatHelper.queryOriginalCollection("dimension,bucafunc,entry,entry.app,entry.entitytype,entry.propkey"
                , new QFilter[]{
                        new QFilter("role", "=", roleId),
                        new QFilter("entry.enable", "=", "0")
                });
        LOGGER.info("End process roledimension.");
        roleDimRelatColl.forEach(item -> {
            String dimId = item.getString("dimension");//维度
            String buCaFuncId = item.getString("bucafunc");
            String appId = item.getString("entry.app");
            String entityType = item.getString("entry.entitytype");
            String propKey = item.getString("entry.propkey");

            // A disabled link whose capability has no model yet gets a new empty model rather than
            // being dropped.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId, k ->
                    new RoleDataPermModel()
            );
            Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
            if (CollectionUtils.isEmpty(roleDimRelatDisableMap)) {
                roleDimRelatDisableMap = new HashMap<>(16);
                roleDataPermModel.setRoleDimRelatDisableMap(roleDimRelatDisableMap);
            }
            Set<String> disabledProps = roleDimRelatDisableMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
            // Each dimension id maps to a set of app#entitytype#propkey strings, which matches the
            // rule key above with the property appended, for example 12#E#p1. Duplicates collapse
            // in the set.
            disabledProps.add(appId + "#" + entityType + "#" + propKey);
        });
        LOGGER.info("End process forEach.");
        LOGGER.info("roleDataPermModelMap---" + roleDataPermModelMap.toString());
        // The same map object is passed as both the current and the original data permission, so
        // right after loading the two start from identical content.
        permPageCacheUtil.addAllDataPerm(roleDataPermModelMap);
        permPageCacheUtil.setOriginalDataPerm(roleDataPermModelMap);
        // The assigned capability-to-dimension map is stored as the original one, matching the
        // permission data that was just loaded.
        permPageCacheUtil.setOriginalHrBuCaDim(permPageCacheUtil.getAssignedHrBuCaDim());
        LOGGER.info("End process loadPermData.");
    }


    /**
     * 加载维度组数据
     *
     * @param roleId                 角色id
     * @param roleDataPermModelMap   角色数据权限map
     * @param assignedHrBuCaDimIn    维度组数据
     * @param dimensionMap           维度基础信息
     */
    private static void doLoadDimData(String roleId, Map<String, RoleDataPermModel> roleDataPermModelMap,
                                      Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDimIn,
                                      Map<String, DynamicObject> dimensionMap){
        // Reads every normal dimension group of the role with its entry rows. Each group row
        // becomes one DimGrpModel under its capability, holding a TreeMap of DimModel keyed by
        // dimension number.
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject[] dimGrps = dimGrpHelper.query("bucafunc,index,entry,entry.dimension,entry.dimension.name,entry.dimension.showtype,entry.dimension.datasource,entry.isall,entry.otclassify,entry.admincontainssub,entry.containssub,entry.dimval,entry.structproject,entry.valtype,entry.dynacond"
                , new QFilter[]{
                        new QFilter("role", "=", roleId)
                });

        Arrays.stream(dimGrps).forEach(item -> {
            String buCaFuncId = item.getString("bucafunc.id");//能力项
            // A model created here comes from an anonymous subclass whose initializer sets an
            // empty group map. A model made by an earlier pass may have none, which the check
            // below handles.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId,
                    key -> new RoleDataPermModel() {
                        private static final long serialVersionUID = -4940543470002094388L;

                        {
                            setDimGroupMap(Maps.newHashMapWithExpectedSize(16));
                        }
                    });
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            if (CollectionUtils.isEmpty(dimGroupMap)) {
                dimGroupMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModel.setDimGroupMap(dimGroupMap);
            }
            // Groups are keyed by their own row id within the capability; seq keeps the saved
            // index so the page can order groups.
            String groupId = item.getString("id");
            DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
            if (Objects.isNull(dimGrpModel)) {
                dimGrpModel = new DimGrpModel();
                dimGrpModel.setSeq(item.getInt("index"));
                dimGroupMap.put(groupId, dimGrpModel);
            }
            /*
            获取维度表格中的维度和维度值List
            其中维度+维度类型作为key进行分组
            */
            DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");
            // LinkedListMultimap keeps entry rows in insertion order under the key
            // showtype#dimensionid, so each key's list starts with the first saved row of that
            // dimension.
            LinkedListMultimap<String, DynamicObject> dimMultimap = LinkedListMultimap.create();
            entry.forEach(dimValObj ->{
                String showType = dimValObj.getString("dimension.showtype");
                String dimId = dimValObj.getString("dimension.id");
                dimMultimap.put(showType + "#" + dimId, dimValObj);
            });
            /*
            补充已分配但未在维度组里保存的维度，维度值为空
            assignedHrBuCaDimIn是创建分配界面中获取的能力项与维度map
             */
            Map<String, Map<String, Object>> map = assignedHrBuCaDimIn.get(buCaFuncId);
            if (null != map) {
                map.values().forEach(dimItem -> {
                    String showType = (String) dimItem.get("showType");
                    String dimId = (String) dimItem.get("dimId");
                    String dimKey = showType + "#" + dimId;
                    if (!dimMultimap.containsKey(dimKey)) {
                        DynamicObject dimension = dimensionMap.get(dimId);
                        // The added row has an empty dimval, so it adds no values. Its isall of
                        // "0" makes the dimension show as limited with no values, which still lets
                        // every assigned dimension appear in the group.
                        DynamicObject entryDynamicObject = dimGrpHelper.generateEmptyEntryDynamicObject("entry");
                        entryDynamicObject.set("dimension", dimension);
                        entryDynamicObject.set("dimval", "");
                        entryDynamicObject.set("isall", "0");
                        entryDynamicObject.set("containssub", "1");
                        entryDynamicObject.set("admincontainssub", "1");
                        dimMultimap.put(dimKey, entryDynamicObject);
                    }
                });
            }
            /*
            维度分组，由于角色分配界面会展示维度组中全部的维度，所以根据showtype和number来区分不同的维度。
            以number为key存储维度值
             */
            Map<String, Map<String, Object>> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
            String notLimit = "0";
            /*
            遍历维度包含的所有维度值，组装基本信息与key为dimVal的维度值
             */
            Map<String, Collection<DynamicObject>> tempMultimap = dimMultimap.asMap();
            // Every multimap key has at least one row, so get(0) below always succeeds. Index 1 of
            // the split key is the dimension id, since keys are built as showtype#id.
            for (Map.Entry<String, Collection<DynamicObject>> dimMulItem : tempMultimap.entrySet()) {
                List<DynamicObject> valList = (List<DynamicObject>) dimMulItem.getValue();
                String key = dimMulItem.getKey();
                String[] keySplit = key.split("#");
                String dimId = keySplit[1];
                DynamicObject firstObj = valList.get(0);
                String dimNumber = firstObj.getString("dimension.number");
                String showType = firstObj.getString("dimension.showtype");
                String name = firstObj.getString("dimension.name");
                String dataSource = firstObj.getString("dimension.datasource");
                // Only the first row's isall decides whether the whole dimension is unlimited
                // ("1") or limited ("0").
                notLimit = firstObj.getBoolean("isall") ? "1" : "0";
                // Values are merged by dimension number. Two keys with the same number share one
                // dimInfo, which keeps the first key's id and name, while notLimit takes the value
                // of the last key processed.
                Map<String, Object> dimInfo = dimInfoMap.get(dimNumber);
                if (CollectionUtils.isEmpty(dimInfo)) {
                    dimInfo = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimId", dimId);
                    dimInfo.put("dimShowType", showType);
                    dimInfo.put("dimName", name);
                    dimInfo.put("dimDataSource", dataSource);
                    dimInfoMap.put(dimNumber, dimInfo);
                }
                Map<String, Object> dimVals = (Map<String, Object>) dimInfo.get("dimVal");
                if (CollectionUtils.isEmpty(dimVals)) {
                    dimVals = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimVal", dimVals);
                }
                if (HRStringUtils.equals(notLimit, "0")) {
                    // Struct-project lookup costs extra queries and is only done for teamblock
                    // dimensions; for other show types the map stays empty and
                    // currentstructproject becomes "0".
                    Map<String, DynamicObject> structProjectMap = new HashMap<>(16);
                    if (HRStringUtils.equals("teamblock", showType)) {
                        structProjectMap = RoleDataPermHelper.getStructProject(valList);
                    }
                    // All non-empty values of the dimension are turned into names in one lookup.
                    // The first row supplies the dimension metadata, because every row under the
                    // key shares one dimension.
                    Set<String> valSet = valList.stream().map(valItem ->valItem.getString("dimval"))
                            .filter(HRStringUtils::isNotEmpty)
                            .collect(Collectors.toSet());
                    DynamicObject dimModelVal = valList.stream()
                            .findFirst().orElse(null);
                    Map<String, String> dimensionValueMap = RoleDataPermHelper.getDimensionValName(dimModelVal, valSet);
                    for (DynamicObject dim : valList) {
                        String dimVal = dim.getString("dimval");
                        if (HRStringUtils.isEmpty(dimVal)) {
                            continue;
                        }
                        DynamicObject structProject = dim.getDynamicObject("structproject");
                        DynamicObject originalStructProject = structProjectMap.get(dimVal);
                        Map<String, Object> valueDetailMap = Maps.newHashMapWithExpectedSize(16);
                        valueDetailMap.put("id", dimVal);
                        // A value whose name was not found is shown by its raw id.
                        valueDetailMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
                        valueDetailMap.put("includeSub", dim.getBoolean("containssub"));
                        valueDetailMap.put("includeSubAdminOrg", dim.getBoolean("admincontainssub"));
                        valueDetailMap.put("valueType", dim.getString("valtype"));
                        valueDetailMap.put("dynamicCondition", dim.getString("dynacond.id"));
                        boolean isOrgTeamDimension = HRStringUtils.equals("orgteam",
                                dim.getDynamicObject("dimension").getString("datasource"));
                        //作用于与行政组织相关的维度，没有结构项、选择了全部或者没维度值的，都是非法值，在此过滤
                        if (isOrgTeamDimension && (null == structProject || dimModelVal.getBoolean("isall") || HRStringUtils.isEmpty(dimVal))) {
                            LOGGER.info("Got illegal dimension value with buCaFuncId: {}, dimId: {}, dimVal: {}.",
                                    buCaFuncId, dimId, dimVal);
                            continue;
                        }
                        if (null != structProject) {
                            valueDetailMap.put("structProject", structProject);
                            //同时记录当前实际结构项，不存在时为"0"
                            valueDetailMap.put("currentstructproject", null == originalStructProject ? "0": originalStructProject);
                            // Values with a struct project are keyed value#projectpk, so the same
                            // org under two projects stays as two entries; value 100 under project
                            // pk 7 is stored as 100#7.
                            dimVals.put(dimVal + "#" + structProject.getPkValue(), valueDetailMap);
                        } else {
                            dimVals.put(dimVal, valueDetailMap);
                        }
                    }
                } else {
                    // Unlimited is not accepted for orgteam dimensions. The flag is reset to "0"
                    // and logged, leaving the dimension limited with an empty value map.
                    boolean isOrgTeamDimension = HRStringUtils.equals("orgteam",
                            firstObj.getDynamicObject("dimension").getString("datasource"));
                    if (isOrgTeamDimension) {
                        LOGGER.info("Got illegal dimension value with buCaFuncId: {}, dimId: {}.",
                                buCaFuncId, dimId);
                        notLimit = "0";
                    }
                }
                dimInfo.put("notLimit", notLimit);
            }
            // An existing dimMap of the group is reused. A DimModel under the same number is
            // replaced, and other numbers already in the map stay.
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            if (CollectionUtils.isEmpty(dimMap)) {
                dimMap = Maps.newTreeMap();
                dimGrpModel.setDimMap(dimMap);
            }
            for (Map.Entry<String, Map<String, Object>> dimInfoEntry : dimInfoMap.entrySet()) {
                Map<String, Object> dimInfo = dimInfoEntry.getValue();
                String dimNumber = dimInfoEntry.getKey();
                // Rows whose dimension has no number are collected under a null HashMap key and
                // left out here.
                if (null == dimNumber) {
                    continue;
                }
                DimModel dimModel = new DimModel();
                dimModel.setDimNumber(dimNumber);
                dimModel.setDimId((String) dimInfo.get("dimId"));
                dimModel.setName((String) dimInfo.get("dimName"));
                dimModel.setShowType((String) dimInfo.get("dimShowType"));
                dimModel.setDataSource((String) dimInfo.get("dimDataSource"));
                Map<String, Map<String, Object>> dimVals = (Map<String, Map<String, Object>>) dimInfo.get("dimVal");
                dimModel.setDimValues(dimVals);
                // The stored value is the notLimit flag: "1" for unlimited and "0" for limited.
                dimModel.setLimit((String) dimInfo.get("notLimit"));
                dimMap.put(dimNumber, dimModel);
            }
        });
    }

    /**
     * 加载常用维度组数据
     *
     * @param roleId                 角色id
     * @param roleDataPermModelMap   角色数据权限map
     * @param assignedHrBuCaDimIn    常用维度组数据
     * @param dimensionMap           维度基础信息
     */
    private static void doReLoadDimData(String roleId, Map<String, RoleDataPermModel> roleDataPermModelMap,
                                        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDimIn,
                                        Map<String, DynamicObject> dimensionMap){
        // Common groups come from hrcs_roleexdimgrp. This query selects no isall field, which is
        // why dealDimVals checks whether the property exists before reading it.
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_roleexdimgrp");
        DynamicObject[] dimGrps = dimGrpHelper.query("bucafunc,index,entry,entry.dimension,entry.dimension.datasource,entry.admincontainssub,entry.containssub,entry.dimval,entry.structproject"
                , new QFilter[]{
                        new QFilter("role", "=", roleId)
                });
        dealReLoadDimData(roleId,roleDataPermModelMap, assignedHrBuCaDimIn,dimensionMap,dimGrpHelper,dimGrps);
    }

    /**
     * 处理常用维度组数据
     *
     * @param roleId                 角色id
     * @param roleDataPermModelMap   角色数据权限map
     * @param assignedHrBuCaDimIn    常用维度组数据
     * @param dimensionMap           维度基础信息
     * @param dimGrpHelper           常用维度组BillFormHelper
     * @param dimGrps                常用维度组数据
     */
    private static void dealReLoadDimData(String roleId, Map<String, RoleDataPermModel> roleDataPermModelMap,
                                          Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDimIn,
                                          Map<String, DynamicObject> dimensionMap,HRBaseServiceHelper dimGrpHelper,
                                          DynamicObject[] dimGrps) {
        // Follows doLoadDimData but writes each model's reDimGroupMap, adds missing dimensions
        // only for the tree and teamblock show types, and always marks dimensions as limited.
        Arrays.stream(dimGrps).forEach(item -> {
            String buCaFuncId = item.getString("bucafunc.id");//能力项
            // As in the normal pass, a model created here starts with an empty common-group map
            // set by the anonymous subclass's initializer.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId,
                    key -> new RoleDataPermModel() {
                        private static final long serialVersionUID = -4940543470002094388L;

                        {
                            setReDimGroupMap(Maps.newHashMapWithExpectedSize(16));
                        }
                    });
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getReDimGroupMap();
            if (CollectionUtils.isEmpty(dimGroupMap)) {
                dimGroupMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModel.setReDimGroupMap(dimGroupMap);
            }
            String groupId = item.getString("id");
            DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
            if (Objects.isNull(dimGrpModel)) {
                dimGrpModel = new DimGrpModel();
                dimGrpModel.setSeq(item.getInt("index"));
                dimGroupMap.put(groupId, dimGrpModel);
            }
            /*
            获取维度表格中的维度和维度值List
            其中维度+维度类型作为key进行分组
            */
            DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");
            // Rows are grouped as in the normal pass: showtype#dimensionid keys in insertion
            // order, so the first row of each dimension supplies its metadata.
            LinkedListMultimap<String, DynamicObject> dimMultimap = LinkedListMultimap.create();
            entry.forEach(dimValObj ->{
                String showType = dimValObj.getString("dimension.showtype");
                String dimId = dimValObj.getString("dimension.id");
                dimMultimap.put(showType + "#" + dimId, dimValObj);
            });
            /*
            仅补充展示类型为tree或teamblock且未保存的维度，assignedHrBuCaDimIn是创建分配界面获取的能力项与维度map
             */
            Map<String, Map<String, Object>> map = assignedHrBuCaDimIn.get(buCaFuncId);
            if (null != map) {
                for (Map<String, Object>  dimItem : map.values()) {
                    String showType = (String)dimItem.get("showType");
                    // Assigned dimensions of other show types are not added to common groups when
                    // unsaved, so they appear only if a row was saved for them.
                    if (!"tree".equals(showType) && !"teamblock".equals(showType)) {
                        continue;
                    }
                    String dimId = (String)dimItem.get("dimId");
                    String dimKey = showType + "#" + dimId;
                    if (!dimMultimap.containsKey(dimKey)) {
                        DynamicObject dimension = dimensionMap.get(dimId);
                        // The added row has an empty dimval, so it only makes the dimension
                        // appear, with no values.
                        DynamicObject entryDynamicObject = dimGrpHelper.generateEmptyEntryDynamicObject("entry");
                        entryDynamicObject.set("dimension", dimension);
                        entryDynamicObject.set("dimval", "");
                        entryDynamicObject.set("containssub", "1");
                        entryDynamicObject.set("admincontainssub", "1");
                        dimMultimap.put(dimKey, entryDynamicObject);
                    }
                }
            }
            /*
            将常用维度组，由于角色分配界面会展示维度组中全部的维度，所以根据showtype和number来区分不同的维度。
            以number为key存储维度值
             */
            Map<String, Map<String, Object>> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Collection<DynamicObject>> tempMultimap = dimMultimap.asMap();
            for (Map.Entry<String, Collection<DynamicObject>> dimMulItem : tempMultimap.entrySet()) {
                List<DynamicObject> valList = (List<DynamicObject>) dimMulItem.getValue();
                String key = dimMulItem.getKey();
                String[] keySplit = key.split("#");
                String dimId = keySplit[1];
                DynamicObject firstObj = valList.get(0);
                String dimNumber = firstObj.getString("dimension.number");
                String showType = firstObj.getString("dimension.showtype");
                String name = firstObj.getString("dimension.name");
                String dataSource = firstObj.getString("dimension.datasource");
                // Keys sharing one dimension number merge into one dimInfo, which keeps the first
                // key's id, show type and name.
                Map<String, Object> dimInfo = dimInfoMap.get(dimNumber);
                if (CollectionUtils.isEmpty(dimInfo)) {
                    dimInfo = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimId", dimId);
                    dimInfo.put("dimShowType", showType);
                    dimInfo.put("dimName", name);
                    dimInfo.put("dimDataSource", dataSource);
                    dimInfoMap.put(dimNumber, dimInfo);
                }
                Map<String, Object> dimVals = (Map<String, Object>) dimInfo.get("dimVal");
                if (CollectionUtils.isEmpty(dimVals)) {
                    dimVals = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimVal", dimVals);
                }
                Map<String, DynamicObject> structProjectMap = new HashMap<>(16);
                if (HRStringUtils.equals("teamblock", showType)) {
                    // Only teamblock dimensions look up the current struct project of each value;
                    // others leave the map empty, giving "0" later.
                    structProjectMap = RoleDataPermHelper.getStructProject(valList);
                }
                Set<String> valSet = valList.stream().map(valItem ->valItem.getString("dimval"))
                        .filter(HRStringUtils::isNotEmpty)
                        .collect(Collectors.toSet());
                DynamicObject dimModelVal = valList.stream()
                        .findFirst().orElse(null);
                // Names for all non-empty values are fetched in one call, with the first row
                // giving the dimension metadata.
                Map<String, String> dimensionValueMap = RoleDataPermHelper.getDimensionValName(dimModelVal, valSet);
                for (DynamicObject dim : valList) {
                    String dimVal = dim.getString("dimval");
                    if (HRStringUtils.isEmpty(dimVal)) {
                        continue;
                    }
                    // Empty values were skipped just above, so dealDimVals always receives a
                    // non-empty dimVal.
                    dealDimVals(roleId,buCaFuncId, dimId, dimVals, structProjectMap, dimensionValueMap, dim, dimVal);
                }
                // Common groups have no unlimited option here: every dimension is stored as
                // limited ("0").
                dimInfo.put("notLimit", "0");
            }
            // The group's TreeMap is reused if present, so DimModels stay sorted by dimension
            // number and a repeated number replaces the earlier model.
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            if (CollectionUtils.isEmpty(dimMap)) {
                dimMap = Maps.newTreeMap();
                dimGrpModel.setDimMap(dimMap);
            }
            for (Map.Entry<String, Map<String, Object>> dimInfoEntry : dimInfoMap.entrySet()) {
                Map<String, Object> dimInfo = dimInfoEntry.getValue();
                String dimNumber = dimInfoEntry.getKey();
                if (null == dimNumber) {
                    continue;
                }
                DimModel dimModel = new DimModel();
                dimModel.setDimNumber(dimNumber);
                dimModel.setDimId((String) dimInfo.get("dimId"));
                dimModel.setName((String) dimInfo.get("dimName"));
                dimModel.setShowType((String) dimInfo.get("dimShowType"));
                dimModel.setDataSource((String) dimInfo.get("dimDataSource"));
                Map<String, Map<String, Object>> dimVals = (Map<String, Map<String, Object>>) dimInfo.get("dimVal");
                dimModel.setDimValues(dimVals);
                dimModel.setLimit((String) dimInfo.get("notLimit"));
                dimMap.put(dimNumber, dimModel);
            }
        });
    }

    /**
     * Builds the detail map for one value and stores it in dimVals, or drops it when it is an
     * orgteam value without a struct project or marked all. Keys follow the normal pass:
     * value#projectpk when a project is set, else the bare value.
     */
    private static void dealDimVals(String roleId,String buCaFuncId, String dimId, Map<String, Object> dimVals, Map<String, DynamicObject> structProjectMap, Map<String, String> dimensionValueMap, DynamicObject dim, String dimVal) {
        DynamicObject structProject = dim.getDynamicObject("structproject");
        DynamicObject originalStructProject = structProjectMap.get(dimVal);
        Map<String, Object> valueDetailMap = Maps.newHashMapWithExpectedSize(16);
        valueDetailMap.put("id", dimVal);
        // A value missing from the name lookup is shown by its id.
        valueDetailMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
        valueDetailMap.put("includeSub", dim.getBoolean("containssub"));
        valueDetailMap.put("includeSubAdminOrg", dim.getBoolean("admincontainssub"));
        boolean isOrgTeamDimension = HRStringUtils.equals("orgteam",
                dim.getDynamicObject("dimension").getString("datasource"));
        // Rows loaded without an isall property count as not all, so reading the flag never
        // depends on a field the common-group query did not select.
        boolean isAll = dim.containsProperty("isall") && dim.getBoolean("isall");
        //作用于与行政组织相关的维度，没有结构项、选择了全部或者没维度值的，都是非法值，在此过滤
        if (isOrgTeamDimension && (null == structProject || isAll || HRStringUtils.isEmpty(dimVal))) {
            LOGGER.info("Got illegal dimension value with roleId: {}, buCaFuncId: {}, isAll: {}, dimId: {}, dimVal: {}."
                    , roleId, buCaFuncId, isAll, dimId, dimVal);
            return;
        }
        if (null != structProject) {
            valueDetailMap.put("structProject", structProject);
            //同时记录当前实际结构项，不存在时为"0"
            valueDetailMap.put("currentstructproject", null == originalStructProject ? "0": originalStructProject);
            // For value 100 with stored project pk 7 the key is 100#7, so one org under two
            // projects keeps two entries.
            dimVals.put(dimVal + "#" + structProject.getPkValue(), valueDetailMap);
        } else {
            dimVals.put(dimVal, valueDetailMap);
        }
    }

    /**
     * 加载维度组数据
     **/
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, RoleDataPermModel> loadDimData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        // Requires the roleId custom parameter like loadPermData, but builds a fresh map and
        // writes nothing to the cache, so callers get only the normal and common dimension-group
        // models.
        String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();
        Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDimIn = permPageCacheUtil.getAssignedHrBuCaDim();
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        //查询维度基础信息
        List<Long> dimensionIds = assignedHrBuCaDimIn.values().stream().flatMap(it -> it.keySet().stream().map(Long::parseLong)).collect(Collectors.toList());
        Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,datasource,entitytype,showtype",
                        new QFilter[]{new QFilter("id", "in", dimensionIds)}))
                .collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it, (oldValue, newValue) -> oldValue));
        // The normal pass runs first, then the common pass into the same map, so a capability gets
        // one model holding both group maps.
        RoleDataPermHelper.doLoadDimData(roleId,roleDataPermModelMap, assignedHrBuCaDimIn,dimensionMap);
        RoleDataPermHelper.doReLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDimIn, dimensionMap);
        return roleDataPermModelMap;
    }

    /**
     * 获取组织团队维度与结构项的表格中存在的映射关系
     **/
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, DynamicObject> getStructProject(List<DynamicObject> dimValueList) {
        // Returns, for each orgteam value, the struct project to show. A value keeps its stored
        // project when the org still sits in that project; otherwise it gets the project its
        // stored project relies on, or null when there is none.
        Map<String, DynamicObject> result = new HashMap<>(16);
        if (Objects.isNull(dimValueList) || dimValueList.isEmpty()) {
            return result;
        }
        //此处结构项是表格中存储的结构项，并不一定是实际的结构项，需要此时因为存在角色中的结构项随着结构项发布，实际结构项变化的可能性
        //需要区分开维度值所属结构项，与配置存储的结构项是完全不一致的，两者不要用混淆
        Map<String, DynamicObject> dimValStructProjectMap = dimValueList.stream()
                .filter(dimValItem -> Objects.nonNull(dimValItem.getString("dimval")))
                .filter(dimValItem -> Objects.nonNull(dimValItem.getDynamicObject("structproject")))
                .collect(Collectors.toMap( dimValItem -> dimValItem.getString("dimval"),
                dimValItem -> dimValItem.getDynamicObject("structproject"),
                (oldValue, newValue) -> oldValue));

        // The base conditions are ANDed together; get() requires the base filter list to be
        // non-empty.
        QFilter baseQFilter = PermOTLazyTreeCommonHelper.getBaseQFilterList().stream()
                .reduce((acc, item) -> acc.and(item))
                .get();
        //根据结构项构造过滤条件
        QFilter structProjectFilter = dimValueList.stream()
                .filter(dimValItem -> Objects.nonNull(dimValItem.getString("dimval")))
                .filter(dimValItem -> Objects.nonNull(dimValItem.getDynamicObject("structproject")))
                .collect(Collectors.groupingBy(it -> it.getLong("structproject.id"),
                        Collectors.mapping(it -> it.getLong("dimval"), Collectors.toSet()))).entrySet().stream()
                .filter(it -> Objects.nonNull(it.getKey()))
                .map(it -> new QFilter("structproject.id", "=", it.getKey())
                        .and(new QFilter("orgteam.id", "in", it.getValue())))
                .reduce((acc,item) -> acc.or(item))
                .orElseGet(() -> QFilter.of(" 1 != 1 "));
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        //查询组织团队与结构项在组织管理中库中存在的映射关系，并且从上面获取的dimValStructProjectMap中获取应该显示的结构项，因此此时数据库中存在的结构项
        //为实际结构项，如果配置中的结构项与实际不一致，一律显示实际的结构项
        Arrays.stream(dimHelper.query("orgteam.id"
                        , new QFilter[]{baseQFilter, structProjectFilter
                        }))
                .forEach(it -> result.put(it.getString("orgteam.id")
                        , dimValStructProjectMap.get(it.getString("orgteam.id"))));
        //移除已经存在实际结构项的组织团队维度值，在剩余结构项中查找其依赖的结构项
        dimValStructProjectMap.keySet().removeAll(result.keySet());
        Set<Long> structProjectIdSet = dimValStructProjectMap.values().stream().map(it -> it.getLong("id"))
                .collect(Collectors.toSet());
        // Maps each remaining stored project id to the project it relies on. Projects without one
        // are filtered out, so their values get null below.
        Map<Long, DynamicObject> remainingStructProjectMap = Arrays.stream(new HRBaseServiceHelper("haos_structproject").query("id,relyonstructproject"
                        , new QFilter[]{ new QFilter("id", "in", structProjectIdSet)}))
                .filter(it -> Objects.nonNull(it.getDynamicObject("relyonstructproject")))
                .collect(Collectors.toMap(it -> it.getLong("id")
                        , it -> it.getDynamicObject("relyonstructproject")
                        , (oldValue, newValue) -> oldValue));
        // For example, value 300 stored under P9 but not found there gets P3 if P9 relies on P3,
        // and null if P9 relies on nothing; the caller turns null into "0".
        dimValStructProjectMap.forEach((key, value) -> result.put(key, remainingStructProjectMap.get(value.getLong("id"))));
        return result;
    }

    /**
     * 维度值转名称
     **/
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, String> getDimensionValName(DynamicObject dimModelVal, Set<String> valIdSet) {
        //判断是否需要转换维度值
        if (Objects.isNull(dimModelVal) || Objects.isNull(valIdSet) || valIdSet.isEmpty()) {
            // With no row or no values, nothing needs a name and no query is made; callers then
            // fall back to showing the raw ids.
            LOGGER.info("Param is empty.");
            return Maps.newHashMapWithExpectedSize(16);
        }
        long dimensionId = dimModelVal.getLong("dimension.id");
        DynamicObject entityType = dimModelVal.getDynamicObject("dimension.entitytype");
        String dataSource = dimModelVal.getString("dimension.datasource");
        //获取单据名、单据id字段
        if (entityType != null) {
            String entityNumber = entityType.getString("number");
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper(entityNumber);
            try {
                // Ids are first tried as longs. A non-numeric value makes parseLong throw, and the
                // retry below uses the raw strings.
                Set<Long> newValIdSet = valIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
                //id先转换为long去查询
                DynamicObject[] dimValDataArr = dimHelper.query(new QFilter[]{new QFilter("id", "in", newValIdSet)});
                Map<String, String> dimValueNameMap = Arrays.stream(dimValDataArr)
                        .collect(Collectors.toMap(it -> it.getString("id"),
                                it -> it.getString("name"),
                                (oldValue, newValue) -> oldValue));
                LOGGER.info("Got dimValueNameMap: {} with entityNumber: {} and valIdSet: {}.",
                        dimValueNameMap, entityNumber, valIdSet);
                return dimValueNameMap;
            } catch (Exception ex) {
                LOGGER.error("Got exception [" + entityNumber + "] with valIdSet[" + valIdSet + "]", ex);
                try {
                    //有的单据id为string，按原值查询
                    DynamicObject[] dimValDataArr = dimHelper.query(new QFilter[]{new QFilter("id", "in", valIdSet)});
                    Map<String, String> dimValueNameMap = Arrays.stream(dimValDataArr)
                            .collect(Collectors.toMap(it -> it.getString("id"),
                                    it -> it.getString("name"),
                                    (oldValue, newValue) -> oldValue));
                    LOGGER.info("Got dimValueNameMap: {} with entityNumber: {} and valIdSet: {}.",
                            dimValueNameMap, entityNumber, valIdSet);
                    return dimValueNameMap;
                } catch (Exception otherException) {
                    LOGGER.error("Got exception [" + entityNumber + "] with valIdSet[" + valIdSet + "]", otherException);
                }
            }
            //避免报错，查不到时返回空值
        } else if(HRStringUtils.equals("enum",dataSource) && !valIdSet.isEmpty()){
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            DynamicObject item = dimHelper.queryOne("entry.displayvalue,entry.value",dimensionId);
            Map<String, String> dimValueNameMap = item.getDynamicObjectCollection("entry")
                    .stream()
                    .filter(it -> valIdSet.contains(it.getString("value")))
                    .collect(Collectors.toMap(it -> it.getString("value"),
                            it -> it.getString("displayvalue"),
                            (oldValue, newValue) -> oldValue));
            LOGGER.info("Got dimValueNameMap: {} with enum and valIdSet: {}.", dimValueNameMap,valIdSet);
            return dimValueNameMap;
        }
        // Reached for dimensions with neither an entity type nor the enum data source, and after
        // both entity queries fail; an empty map makes callers show raw ids.
        LOGGER.info("Got nothing with dimension id: {}.", dimensionId);
        return Maps.newHashMapWithExpectedSize(16);
    }

}
