/*
 * Builds the data behind a lazily loaded permission tree of administrative org teams and the
 * selected-value entry list next to it. Selected values come from the form's "checkValue" JSON,
 * are narrowed to one dimension group, dimension and structure using the form's custom params, and
 * are turned into numeric org ids. Those ids are looked up in the structure tables, together with
 * any structure project the chosen one relies on, and wrapped in OrgTeamTreeBean objects with
 * company and disabled labels. Root node and child queries all start from the same base filter
 * list and match structure rows by their "!"-separated structlongnumber paths.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stateless static helpers; every method builds its own filter list, so calls can come in any
 * order.
 */
@ExcludeFromJacocoGeneratedReport
public class PermOTLazyTreeCommonHelper {
    private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreeCommonHelper.class);
    /**
     * Looked up only to find company names for org teams; the two structure helpers below are
     * picked per call by isCustomProjectStruct.
     */
    public static HRBaseServiceHelper HR_OT_HELPER = new HRBaseServiceHelper("haos_adminorghr");
    public static HRBaseServiceHelper OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstructure");
    public static HRBaseServiceHelper OT_HELPER = new HRBaseServiceHelper("haos_adminorgteam");
    public static HRBaseServiceHelper CUSTOM_OT_STRUCT_HELPER = new HRBaseServiceHelper("haos_customotstruct");

    /**
     * Icon CSS classes; buildRootNode uses the first when showTips is true and the second
     * otherwise.
     */
    public static final String MAIN_STRUCT_PROJECT = "kdfont kdfont-shitizuzhi";
    public static final String RELY_ON_STRUCT_PROJECT = "kdfont kdfont-xiangmuxingtuandui";

    /**
     * Returns a new mutable list on every call, so callers can append their own filters without
     * affecting other queries.
     */
    public static List<QFilter> getBaseQFilterList() {
        return Lists.newArrayList(new QFilter("status", "=", "C"), new QFilter("datastatus", "=", "1"),
            new QFilter("initstatus", "=", "2"), new QFilter("iscurrentversion", "=", "1"));
    }

    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView) {
        JSONObject jsonValue = (JSONObject)formView.getFormShowParameter().getCustomParam("checkValue");
        return getSelectedAdminOrgValueMap(formView, jsonValue);
    }

    /**
     * Deserializes the JSON into a RoleDataPermModel and walks group, then dimension, then values,
     * returning an empty map as soon as a level is missing.
     */
    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView, JSONObject jsonValue) {
        Map<String, Map<String, Object>> nullValueMap = Maps.newHashMapWithExpectedSize(16);
        RoleDataPermModel permModel = JSONObject.toJavaObject(jsonValue, RoleDataPermModel.class);
        if (Objects.isNull(permModel)){
            return nullValueMap;
        }
        String isRe = (String)formView.getFormShowParameter().getCustomParam("isRe");
        Map<String, DimGrpModel> dimGroupMap;
        // The "isRe" param is compared as the string "true"; any other value, null included,
        // selects the normal dimension group map.
        if (Boolean.TRUE.toString().equals(isRe)) {
            dimGroupMap = permModel.getReDimGroupMap();
        } else {
            dimGroupMap = permModel.getDimGroupMap();
        }

        // 先找出当前维度组
        String controlId = (String)formView.getFormShowParameter().getCustomParam("controlId");
        // controlId needs at least three "#"-separated parts, since the group key is taken from
        // index 2; e.g. "a#b#g1#100" gives group "g1".
        String[] split = controlId.split("#");
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)){
            return nullValueMap;
        }
        // 再找出当前维度
        String dimNumber = (String)formView.getFormShowParameter().getCustomParam("dimensionNumber");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimNumber);
        if (Objects.isNull(dimModel)){
            return nullValueMap;
        }
        // The structure id is the text after the last "#", so "a#b#g1#100" gives "100".
        String struct = controlId.substring(controlId.lastIndexOf("#") + 1);
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        // 获取当前维度下已经选中的数据: keys ending with "#" + the structure id, e.g. "12#100"
        dimValues.entrySet().removeIf(dimValue -> !dimValue.getKey().endsWith("#" + struct)
            || HRStringUtils.equals("2", (String)dimValue.getValue().get("valueType")));
        return dimValues;
    }

    public static List<Long> getSelectedOrgIds(IFormView formView, JSONObject jsonValue) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView, jsonValue);
        if (CollectionUtils.isEmpty(selectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        return getSelectedOrgIds(selectedValueMap);
    }

    public static List<Long> getSelectedOrgIds(IFormView formView) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
        if (CollectionUtils.isEmpty(selectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        return getSelectedOrgIds(selectedValueMap);
    }

    /**
     * Each key is read as an org id: the part before the first "#" when one is present, else the
     * whole key; "123#456" gives 123 and "789" gives 789. Keys with an empty id part, such as
     * "#5", map to 0 and are filtered out; a non-numeric part throws NumberFormatException.
     */
    public static List<Long> getSelectedOrgIds(Map<String, Map<String, Object>> selectedValueMap) {
        return selectedValueMap.keySet().stream().filter(HRStringUtils::isNotEmpty).map(it -> {
            int index = it.indexOf("#");
            if (index != -1) {
                String tempId = it.substring(0, it.indexOf("#"));
                if (HRStringUtils.isEmpty(tempId)) {
                    return 0L;
                }
                return Long.parseLong(tempId);
            }
            if (HRStringUtils.isEmpty(it)) {
                return 0L;
            }
            return Long.parseLong(it);
        }).filter(it -> 0L != it).collect(Collectors.toList());
    }

    /**
     * Gets the selected values, looks up their org info in the given structure, and copies each
     * entry's include-sub flags onto the matching beans.
     */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView formView, String struct,
        boolean isCustomProjectStruct,boolean showCompanyName) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);

        //构建在单据上真实选择的map，虚拟id拆解成真实id
        Map<String, Map<String, Object>> newSelectedValueMap = new HashMap<>();
        // Keys are cut at the first "#", so "123#456" and "123#789" both become "123"; when two
        // keys collapse like this, the value put last wins.
        selectedValueMap.entrySet().forEach(entry -> {
            String key = entry.getKey();
            int index = key.indexOf("#");
            if (index != -1) {
                key = key.substring(0, key.indexOf("#"));
            }
            newSelectedValueMap.put(key, entry.getValue());
        });

        if (CollectionUtils.isEmpty(newSelectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        List<Long> selectedIds = getSelectedOrgIds(newSelectedValueMap);

        List<OrgTeamTreeBean> selectedOrgInfos =
            getAdminOrgInfoByIds(selectedIds, struct, isCustomProjectStruct,showCompanyName);

        // One id can come back as two beans, one per structure queried, and each is matched
        // against the same entry; ids with no structure row produce no bean.
        for (OrgTeamTreeBean orgBean : selectedOrgInfos) {
            Map<String, Object> orgEntryInfo = newSelectedValueMap.get(orgBean.getId().toString());
            if (orgEntryInfo == null) {
                continue;
            }

            orgBean.setIncludesub((Boolean)orgEntryInfo.get("includeSub"));

            // getAdminOrgInfoByIds gives a non-null rely-on value only to rows in the requested
            // structure, and that value is the rely-on id or the structure id itself, so those
            // rows always get false here. Rows from the relied-on structure keep the entry's
            // value.
            if (null != orgBean.getStructProjectRelyOn() && 0 != orgBean.getStructProjectRelyOn()) {
                orgBean.setIncludeSubAdminOrg(Boolean.FALSE);
            } else {
                orgBean.setIncludeSubAdminOrg((Boolean)orgEntryInfo.get("includeSubAdminOrg"));
            }
        }

        return selectedOrgInfos;
    }

    /**
     * Filters structure rows to the given projects, plus the project they rely on, and picks one
     * row as root. Users whose minimum group level is outside 0..2 are further limited to their
     * admin group's org teams.
     */
    public static TreeNode buildRootNode(List<Long> structProjects, boolean showTips,
        boolean isCustomProjectStruct, IFormView formView) {
        List<QFilter> baseQFilterList = getBaseQFilterList();

        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level < 0 || level > 2) {
            List<Long> otIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjects);
            baseQFilterList.add(new QFilter("orgteam.id", "in", otIds));
        }

        HRBaseServiceHelper dependencyServiceHelper = new HRBaseServiceHelper("haos_structproject");
        // Reads the rely-on project of one matching structure project; with several ids in
        // structProjects, only the single row returned here decides which rely-on project is
        // added.
        DynamicObject item = dependencyServiceHelper.queryOriginalOne("relyonstructproject.id",
            new QFilter[]{new QFilter("id", "in", structProjects)});
        long relyOnStructProject = item.getLong("relyonstructproject.id");

        addStructprojectQFilter(structProjects, baseQFilterList, item, relyOnStructProject);

        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        DynamicObjectCollection ots = serviceHelper.queryOriginalCollection(
            "id,structlongnumber,orgteam.id,orgteam.name", HRPermCommonUtil.listToQFilters(baseQFilterList));
        // An empty result gives a bare TreeNode with no id, which callers get instead of null.
        DynamicObject rootOT = obtainRootOT(ots, showTips, formView, serviceHelper);
        if (null == rootOT) {
            return new TreeNode();
        }

        TreeNode rootNode =
            new TreeNode("", rootOT.getString("orgteam.id"), rootOT.getString("orgteam.name"), true);
        rootNode.setChildren(new ArrayList<>());
        rootNode.setIsOpened(true);

        // The root is still shown when the user lacks permission on it, but disabled so it cannot
        // be picked.
        rootNode.setDisabled(!hasRootNodePerm(structProjects, Long.parseLong(rootNode.getId())));

        if (showTips) {
            rootNode.setIcon(MAIN_STRUCT_PROJECT);
        } else {
            rootNode.setIcon(RELY_ON_STRUCT_PROJECT);
        }
        LOGGER.info("buildRootNode() rooNode:{}", rootNode);
        return rootNode;
    }

    /**
     * The root is the single visible row, or else the structure row whose path is the longest
     * shared "!" prefix of all visible rows, e.g. "A!B!C" and "A!B!D" give "A!B". Returns null
     * when nothing is visible or no row has that path.
     */
    private static DynamicObject obtainRootOT(DynamicObjectCollection ots, boolean showTips, IFormView formView,
        HRBaseServiceHelper serviceHelper) {
        if (ots.isEmpty()) {
            // The tip is shown only for the main structure with a view present; the error is
            // logged every time the list is empty.
            if (showTips && null != formView) {
                formView
                    .showTipNotification(ResManager.loadKDString("您没有当前组织架构的数据范围，请先联系上级管理员分配组织架构范围。",
                        "PermOTLazyTreeCommonHelper_2", "hrmp-hrcs-business"));
            }
            LOGGER.error("buildRootNode() is null.");
            return null;
        }

        // 以下逻辑为依据所选组织架构，重新计算树的根节点
        // 1. 在所选组织架构中，找到分配到当前用户的行政组织
        // 2. 在所有所选组织架构中，计算这些分配到的行政组织的最小相同节点
        // 3. 在最小相同节点所在架构中查找这个节点
        if (ots.size() == 1) {
            return ots.get(0);
        }
        List<QFilter> rootBaseQFilterList = getBaseQFilterList();

        String structLongNumber = getLongestCommonStructLongNumber("!", ots.toArray(new DynamicObject[0]));

        rootBaseQFilterList.add(new QFilter("structlongnumber", "=", structLongNumber));
        // Only structlongnumber and the base filters are used here, so the row may come from any
        // structure project that has this path.
        return serviceHelper.queryOne("orgteam.id,orgteam.name", HRPermCommonUtil.listToQFilters(rootBaseQFilterList));
    }

    private static void addStructprojectQFilter(List<Long> structProjects, List<QFilter> baseQFilterList,
        DynamicObject item, long relyOnStructProject) {
        // A non-zero rely-on id widens the project filter to include that project as well as the
        // given ones.
        if (0L != relyOnStructProject) {
            List<Long> allStructProjects = Lists.newArrayList(structProjects);
            allStructProjects.add(item.getLong("relyonstructproject.id"));
            baseQFilterList.add(new QFilter("structproject.id", "in", allStructProjects));
        } else {
            baseQFilterList.add(new QFilter("structproject.id", "in", structProjects));
        }
    }

    /**
     * Queries structure rows for the given org ids in both the given structure and the one it
     * relies on; when it relies on none, the same id is used twice. One bean is built per row.
     */
    public static List<OrgTeamTreeBean> getAdminOrgInfoByIds(List<Long> orgIds, String struct,
        boolean isCustomProjectStruct,  boolean showCompanyName) {
        long relyOnStruct = Long.parseLong(struct);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject relyOnStructItem = serviceHelper.queryOne("relyonstructproject.id",
            new QFilter[] {new QFilter("id", "=", Long.parseLong(struct))});
        if (null != relyOnStructItem) {
            long relyOnId = relyOnStructItem.getLong("relyonstructproject.id");
            if (relyOnId != 0L) {
                relyOnStruct = relyOnStructItem.getLong("relyonstructproject.id");
            }
        }

        HRBaseServiceHelper structServiceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        List<QFilter> baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "in", orgIds));
        baseQFilterList.add(new QFilter("structproject", "in",
            Arrays.asList(Long.parseLong(struct), relyOnStruct)));
        DynamicObjectCollection items =
            structServiceHelper.queryOriginalCollection("structproject, orgteam.id, orgteam.number, orgteam.name,"
                    + " orgteam.enable enable, orgteam.otclassify otclassify, enable structenable",
                HRPermCommonUtil.listToQFilters(baseQFilterList));
        Set<Long> orgTeamIdSet = items.stream().map(it -> it.getLong("orgteam.id")).collect(Collectors.toSet());

        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        // Company names are fetched only for org teams whose standard org type id is in the listed
        // pair and whose company name is not empty; if an id repeats, the first name is kept.
        Map<Long, String> companyMap = Arrays.stream(HR_OT_HELPER.query("id,company.name",
                new QFilter[]{new QFilter("id", "in",orgTeamIdSet),
                    new QFilter("orgtype.adminorgtypestd.id","in",Arrays.asList(1030L,1040L))
                })).filter(Objects::nonNull)
            .filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("company.name"), (oldValue, newValue) -> oldValue));

        LOGGER.info("Got hr admin org company name set: {}.", companyMap);
        long finalRelyOnStruct = relyOnStruct;
        return items.stream().map((item) -> {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(item.getLong("orgteam.id"));
            orgBean.setNumber(item.getString("orgteam.number"));
            orgBean.setCurrentClassify(item.getLong("otclassify"));
            orgBean.setStructProject(item.getLong("structproject"));
            // Only rows that belong to the requested structure get a rely-on value; rows from the
            // relied-on structure get null, which buildEntryData reads.
            orgBean.setStructProjectRelyOn(Long.parseLong(struct) == item.getLong("structproject") ? finalRelyOnStruct
                : null);
            addLabel(orgBean, companyMap.get(item.getLong("orgteam.id")), item.getString("enable"),
                item.getString("structenable"), showCompanyName);
            orgBean.setName(item.getString("orgteam.name"));
            return orgBean;
        }).collect(Collectors.toList());
    }

    /**
     * Takes the first bean of the lookup; it throws IndexOutOfBoundsException when the id has no
     * structure row in either project.
     */
    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String struct, boolean isCustomProjectStruct,
         boolean showCompanyName) {
        List<OrgTeamTreeBean> list = getAdminOrgInfoByIds(Collections.singletonList(orgId), struct, isCustomProjectStruct, showCompanyName);
        return list.get(0);
    }

    /**
     * Appends to any labels the bean already has and creates the list when there are none. With
     * showCompanyName, a black company label is added when a name exists and the disabled label
     * follows the structure row's enable flag. Without it, only the org team's own enable flag is
     * checked.
     */
    public static void addLabel(OrgTeamTreeBean orgTeamTreeBean,String companyName,String enable,String structEnable,boolean showCompanyName) {
        String disabledPrefix = ResManager.loadKDString("已停用",
            "PermOTLazyTreeCommonHelper_4", "hrmp-hrcs-business");
        List<TreeNodeLabel> labelPara = orgTeamTreeBean.getLabelPara();
        if (labelPara == null){
            labelPara = Lists.newArrayListWithExpectedSize(2);
        }
        if (showCompanyName) {
            if (HRStringUtils.isNotEmpty(companyName)){
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                treeNodeLabel.setColor("#000000");
                treeNodeLabel.setLabel(companyName);
                labelPara.add(treeNodeLabel);
            }
            if ("0".equals(structEnable)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                treeNodeLabel.setColor("#999999");
                treeNodeLabel.setLabel(disabledPrefix);
                labelPara.add(treeNodeLabel);
            }

        } else {
            if ("0".equals(enable)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                treeNodeLabel.setColor("#999999");
                treeNodeLabel.setLabel(disabledPrefix);
                labelPara.add(treeNodeLabel);
            }
        }
        orgTeamTreeBean.setLabelPara(labelPara);
    }

    /**
     * Reads the "id" field of each row of the "entryentity" entry in row order; rows are not
     * de-duplicated.
     */
    public static List<Long> getOrgIdsByEntry(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        return collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Same level rule as buildRootNode: levels 0 through 2 pass outright, any other level requires
     * the org to be one of the admin group's org teams for these projects.
     */
    public static boolean hasRootNodePerm(List<Long> structProjectIds, Long orgId) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level >= 0 && level <= 2) {
            return true;
        }

        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjectIds);
        return adminGroupOrgIds.contains(orgId);
    }

    /**
     * Finds the parent's structure path, then loads every row whose path starts with that path
     * plus "!", so all descendants at any depth come back, not only direct children. An unknown
     * parent gives an empty list.
     */
    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> struct,
        boolean isCustomProjectStruct, boolean showCompanyName, IFormView formView) {
        HRBaseServiceHelper structServiceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        List<QFilter> baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", parentId));
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);

        // When the parent has rows in several listed projects, only the one path returned here is
        // used as the prefix.
        DynamicObject dynamicObject =
            structServiceHelper.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return result;
        }

        String longNumber = dynamicObject.getString("structlongnumber");
        baseQFilterList = getBaseQFilterList();
        // Appending "!" before "%" stops sibling paths that only share leading characters from
        // matching: for parent "10!20", "10!20!30" matches but "10!200" does not.
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        // The form must have a "showdisable" field; when it is false, rows whose structure entry
        // is disabled are left out.
        boolean showDisable = (boolean)formView.getModel().getValue("showdisable");

        if (!showDisable) {
            baseQFilterList.add(new QFilter("enable", "=", "1"));
        }
        String selectFields = "orgteam.id id,orgteam.number number, orgteam.name name,orgteam.enable enable, enable structenable, orgteam.otclassify otclassify,structproject.id";

        DynamicObjectCollection items =
            structServiceHelper.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        Set<Long> orgTeamIdSet = items.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());

        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);

        Map<Long, String> companyMap = Arrays.stream(HR_OT_HELPER.query("id,company.name",
                new QFilter[]{new QFilter("id", "in",orgTeamIdSet),
                    new QFilter("orgtype.adminorgtypestd.id","in",Arrays.asList(1030L,1040L))
                })).filter(Objects::nonNull)
            .filter(it -> HRStringUtils.isNotEmpty(it.getString("company.name")))
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("company.name"), (oldValue, newValue) -> oldValue));

        LOGGER.info("Got hr admin org company name set: {}.", companyMap);

        // Unlike getAdminOrgInfoByIds, these beans get no rely-on value.
        for (DynamicObject item : items) {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(item.getLong("id"));
            orgBean.setNumber(item.getString("number"));
            orgBean.setCurrentClassify(item.getLong("otclassify"));
            orgBean.setStructProject(item.getLong("structproject.id"));
            orgBean.setName(item.getString("name"));
            addLabel(orgBean, companyMap.get(item.getLong("id")), item.getString("enable"), item.getString("structenable"), showCompanyName);
            result.add(orgBean);
        }

        return result;
    }

    /**
     * Counts descendants the same way getAllChildrenByParentId finds them, but without the
     * showdisable filter, so disabled rows are counted too. An unknown parent counts 0.
     */
    public static int getAllChildrenCountByParentId(Long parentId, List<Long> struct,
        boolean isCustomProjectStruct) {
        int count = 0;
        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? CUSTOM_OT_STRUCT_HELPER : OT_STRUCT_HELPER;
        List<QFilter> baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", parentId));
        baseQFilterList.add(new QFilter("structproject", "in", struct));

        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return count;
        }

        String longNumber = dynamicObject.getString("structlongnumber");
        baseQFilterList = getBaseQFilterList();
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));

        return serviceHelper.count(serviceHelper.getEntityName(), HRPermCommonUtil.listToQFilters(baseQFilterList));
    }

    /**
     * Folds commonPrefix over all items starting from the first, so at least one item is needed.
     * Each step can only shorten the prefix. The one-character trim assumes the separator
     * unescapes to a single character.
     */
    public static String getLongestCommonStructLongNumber(final String splitString, DynamicObject[] items) {
        String structLongNumber = items[0].getString("structlongnumber");
        for (int index = 1; index < items.length; index++) {
            structLongNumber =
                commonPrefix(splitString, structLongNumber, items[index].getString("structlongnumber"));
        }

        if (structLongNumber.endsWith(StringEscapeUtils.unescapeJava(splitString))) {
            structLongNumber = structLongNumber.substring(0, structLongNumber.length() - 1);
        }

        return structLongNumber;
    }

    /**
     * Compares whole segments from the start and stops at the first difference, so "10!20!30" and
     * "10!2" give "10!" rather than "10!2". Every kept segment ends with the separator. The
     * separator is used as a regex by split, so "!" works as written.
     */
    public static String commonPrefix(final String splitString, final String str1, String str2) {
        String longStr;
        String shortStr;
        // The shorter string by length drives the loop; on equal length str1 is treated as the
        // shorter one.
        if (str1.length() > str2.length()) {
            longStr = str1;
            shortStr = str2;
        } else {
            longStr = str2;
            shortStr = str1;
        }

        StringBuilder result = new StringBuilder();
        String[] longItems = longStr.split(splitString);
        String[] shortItems = shortStr.split(splitString);

        for (int index = 0; index < shortItems.length; index++) {
            if (shortItems[index].equals(longItems[index])) {
                result.append(shortItems[index]).append(StringEscapeUtils.unescapeJava(splitString));
                continue;
            }
            break;
        }
        return result.toString();
    }
}
