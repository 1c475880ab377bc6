/*
 * Builds the tree shown when a user searches org teams in a permission-scoped org tree. The search
 * text becomes one OR filter on org name and number, and the matching structure rows are loaded
 * and cut down to those the user is authorized for. Every ancestor named in their structure long
 * numbers is then reloaded so the hits appear inside a connected tree. buildSearchedOrgTreeNode is
 * the only entry point and calls filterAuthorizedOrg, getPatrilineOrgs and
 * buildRootNodeWithChildren in that order; judgeHasOrgPerm is shared by the filter and ancestor
 * steps. Nothing is kept between calls except the constant query strings.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

@ExcludeFromJacocoGeneratedReport
public class PermLazyOTSearchTreeHelper {
    private static final Log LOGGER = LogFactory.getLog(PermLazyOTSearchTreeHelper.class);
    /**
     * Both structure queries must use this select list, because the bean constructors read its
     * aliases such as id, parentId, structnumber and structlongnumber.
     */
    private static final String OT_SELECT_FIELDS = "orgteam.id id, orgteam.name name,orgteam.enable enable,orgteam.number number, orgteam.otclassify classify, enable structenable, structproject, structproject.relyonstructproject, parentorgteam.id parentId,structlongnumber,orgteam.structnumber structnumber";
    /**
     * Nodes are linked to their parents in list order, so this sort also sets the order of
     * children in the finished tree.
     */
    private static final String ORG_ORDER_FIELDS = "index, orgteam.number";
    private static final String PROP_LONG_NUMBER = "structlongnumber";

    /**
     * searchText must not be null, and the form model must hold a non-null "showdisable" value,
     * since it is cast to a primitive boolean. Only one non-empty value of structRelyOnMap is
     * parsed as the rely-on structure id, and -1 is used when there is none. The result is null
     * when no org to be shown has parent id 0.
     */
    public static TreeNode buildSearchedOrgTreeNode(String searchText, List<Long> structProjects, Map<String, String> structRelyOnMap, boolean isCustomProjectStruct, boolean showCompanyName, IFormView formView) {
        // "sales east" yields the tokens "sales" and "east". Repeated spaces yield empty tokens,
        // and those become filters as well.
        String[] searchTexts = searchText.split(" ");
        QFilter searchFilter = null;
        for (String text : searchTexts) {
            // The first token starts the filter and every later token is ORed onto it, so "a b"
            // gives name~a OR number~a OR name~b OR number~b.
            if (searchFilter != null) {
                searchFilter.or(new QFilter("orgteam.name", "ftlike", text));
            } else {
                searchFilter = new QFilter("orgteam.name", "ftlike", text);
            }
            searchFilter.or(new QFilter("orgteam.number", "ftlike", text));
        }
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(searchFilter);
        boolean showDisable = (boolean)formView.getModel().getValue("showdisable");
        // Unless disabled entries are requested, only rows whose structure entry is enabled are
        // searched.
        if(!showDisable) {
            baseQFilterList.add(new QFilter("enable", "=", "1"));
        }
        baseQFilterList.add(new QFilter("structproject", "in", structProjects));
        // The custom project flag picks which structure entity is queried; getPatrilineOrgs makes
        // the same choice so both queries read the same structure.
        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        DynamicObjectCollection searchedCollection = serviceHelper.queryOriginalCollection(OT_SELECT_FIELDS, HRPermCommonUtil.listToQFilters(baseQFilterList), ORG_ORDER_FIELDS);
        Set<Long> orgTeamIdSet = searchedCollection.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        // 查询组织所在公司
        Map<Long, String> companyMap = Arrays.stream(PermOTLazyTreeCommonHelper.HR_OT_HELPER.query("id,company.name",
                        new QFilter[]{new QFilter("id", "in", orgTeamIdSet),
                                new QFilter("orgtype.adminorgtypestd.id", "in", Arrays.asList(1030L, 1040L))}))
                .filter(Objects::nonNull)
                .filter(it-> HRStringUtils.isNotEmpty(it.getString("company.name")))
                .collect(Collectors.toMap(it -> it.getLong("id"),
                        it -> it.getString("company.name"),
                        (oldValue, newValue) -> oldValue));
        // Only orgs whose admin org type standard id is in the fixed list and whose company name
        // is non-empty are in this map. For a repeated id the first name is kept. Orgs not in the
        // map pass a null company to addLabel.
        LOGGER.info("Got hr admin org company name set: {}.", companyMap);

        // Each searched row becomes a bean with its label built from the org and structure enable
        // flags and the optional company name.
        List<OrgTeamTreeBean> searchedOrgBeanList = searchedCollection.stream().map(dyno->{
            OrgTeamTreeBean orgTeamTreeBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"), dyno.getString("number"), dyno.getString("name"), dyno.getString("structnumber"), dyno.getString(PROP_LONG_NUMBER), dyno.getLong("classify"), dyno.getLong("structproject"), dyno.getLong("structproject.relyonstructproject"));
            // 添加标签
            PermOTLazyTreeCommonHelper.addLabel(orgTeamTreeBean, companyMap.get(dyno.getLong("id")), dyno.getString("enable"), dyno.getString("structenable"), showCompanyName);
            return orgTeamTreeBean;
        }).collect(Collectors.toList());
        // 组织模型是否有依赖人员获取结构
        Long relyOnStruct = structRelyOnMap.values().stream().filter(HRStringUtils::isNotEmpty).map(Long::parseLong).findAny().orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        // 查询权限内组织
        AuthorizedOrgResultWithSub authorizedOrgResult = PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(structProjects, relyOnStruct, isCustomProjectStruct);

        // 筛选出匹配的有权限的组织
        List<OrgTeamTreeBean> authorizedOrgs = filterAuthorizedOrg(searchedOrgBeanList, authorizedOrgResult);

        // 根据长编码查询父级的组织，用于显示树形结构
        List<OrgTeamTreeBean> toShowOrgs = getPatrilineOrgs(authorizedOrgs, authorizedOrgResult, structProjects, isCustomProjectStruct, showCompanyName);
        // 构建节点树并关联子节点
        return buildRootNodeWithChildren(toShowOrgs, structRelyOnMap, structProjects, isCustomProjectStruct);
    }

    /**
     * The root node comes from the first org whose parent id is 0, but its id is assigned by
     * buildRootNode. Every other org becomes an ordinary node, and each node is then attached to
     * the node whose id equals its parent id.
     */
    private static TreeNode buildRootNodeWithChildren(List<OrgTeamTreeBean> toShowOrgs, Map<String, String> structRelyOnMap, List<Long> structProjects, boolean isCustomProjectStruct) {
        List<TreeNode> toShowNodeList = Lists.newArrayListWithExpectedSize(16);
        TreeNode rootNode = null;
        // 该集合用于判断是否有子节点
        Set<Long> parentIds = toShowOrgs.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        for (OrgTeamTreeBean orgBean : toShowOrgs) {
            if (0L != orgBean.getParentId().longValue()) {
                continue;
            }
            // Only the first top-level org is used; it supplies the root's label, and later
            // top-level orgs are skipped.
            rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, true, isCustomProjectStruct, null);
            rootNode.setLabelPara(orgBean.getLabelPara());
            rootNode.setLabelShowType(1);
            toShowNodeList.add(rootNode);
            break;
        }
        // 筛选组织
        for (OrgTeamTreeBean orgBean : toShowOrgs) {
            // Top-level orgs and any org whose id equals the root's id are skipped so the root is
            // not added twice.
            if (0L == orgBean.getParentId().longValue() || (rootNode != null && HRStringUtils.equalsIgnoreCase(rootNode.getId(), String.valueOf(orgBean.getId())))) {
                continue;
            }
            boolean isParent = parentIds.contains(orgBean.getId());
            TreeNode node = new TreeNode(orgBean.getParentId().toString(), orgBean.getId().toString(), orgBean.getName(), isParent);
            // An org whose structure project has a non-empty rely-on entry gets the project-team
            // icon; all others get the entity-org icon.
            node.setIcon(HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(orgBean.getStructProject()))) ?
                    PermOTLazyTreeCommonHelper.RELY_ON_STRUCT_PROJECT : PermOTLazyTreeCommonHelper.MAIN_STRUCT_PROJECT);
            // Ancestors loaded only for context usually lack permission and so appear greyed out
            // but not selectable.
            node.setDisabled(!orgBean.isHasPerm());
            node.setLabelPara(orgBean.getLabelPara());
            node.setLabelShowType(1);
            // Parents are opened so that the search hits are visible without expanding by hand.
            if (isParent) {
                // 设置节点为展开状态
                node.setIsOpened(true);
            }
            toShowNodeList.add(node);
        }
        // 将节点ID映射到TreeNode对象
        Map<String, TreeNode> nodeMap = toShowNodeList.stream().collect(Collectors.toMap(TreeNode::getId, node -> node, (oldValue, newValue) -> oldValue));
        // 将筛选后的节点添加到它们的父节点中
        for (TreeNode node : toShowNodeList) {
            // A node whose parent id is absent from the map stays unattached and therefore does
            // not appear under the returned root.
            String parentId = node.getParentid();
            TreeNode parentNode = nodeMap.get(parentId);
            if (HRStringUtils.isNotEmpty(parentId) && parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return rootNode;
    }

    /**
     * 根据过滤后的组织，查询出所有父级组织用于显示树形结构
     *
     */
    private static List<OrgTeamTreeBean> getPatrilineOrgs(List<OrgTeamTreeBean> authorizedOrgs, AuthorizedOrgResultWithSub authorizedOrgResult, List<Long> structProjects, boolean isCustomProjectStruct, boolean showCompanyName) {
        // 将需要显示的组织的长编码取出，用于查询组织树形结构
        Set<String> structNumberSet = Sets.newHashSetWithExpectedSize(16);
        // A long number such as "A!B!C" adds the segments A, B and C, so the later query fetches
        // each hit together with all of its ancestors.
        for (OrgTeamTreeBean orgBean : authorizedOrgs) {
            String structLongNumber = orgBean.getStructLongNumber();
            String[] structNumberArr = structLongNumber.split("!");
            structNumberSet.addAll(Arrays.stream(structNumberArr).collect(Collectors.toSet()));
        }
        // 查询所有符合的组织的父级节点，形成树形结构
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        QFilter toShowOrgFilter = new QFilter("orgteam.structnumber", "in", structNumberSet);
        baseQFilterList.add(toShowOrgFilter);
        // No enable filter is added here, so ancestors are loaded whatever the "showdisable"
        // setting is.
        baseQFilterList.add(new QFilter("structproject", "in", structProjects));
        HRBaseServiceHelper serviceHelper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        DynamicObjectCollection patrilineCollection = serviceHelper.queryOriginalCollection(OT_SELECT_FIELDS, HRPermCommonUtil.listToQFilters(baseQFilterList), ORG_ORDER_FIELDS);
        Set<Long> orgTeamIdSet = patrilineCollection.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        LOGGER.info("Got hr admin org id set: {}.", orgTeamIdSet);
        // 查询组织所在公司
        Map<Long, String> companyMap = Arrays.stream(PermOTLazyTreeCommonHelper.HR_OT_HELPER.query("id,company.name",
                        new QFilter[]{new QFilter("id", "in", orgTeamIdSet),
                                new QFilter("orgtype.adminorgtypestd.id", "in", Arrays.asList(1030L, 1040L))}))
                .filter(Objects::nonNull)
                .filter(it-> HRStringUtils.isNotEmpty(it.getString("company.name")))
                .collect(Collectors.toMap(it -> it.getLong("id"),
                        it -> it.getString("company.name"),
                        (oldValue, newValue) -> oldValue));
        // The company map is rebuilt for the larger ancestor set in the same way as in
        // buildSearchedOrgTreeNode.
        LOGGER.info("Got hr admin org company name set: {}.", companyMap);
        return patrilineCollection.stream().map(dyno->{
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"), dyno.getString("number"), dyno.getString("name"), dyno.getString("structnumber"), dyno.getString(PROP_LONG_NUMBER), dyno.getLong("classify"), dyno.getLong("structproject"), dyno.getLong("structproject.relyonstructproject"));
            orgBean.setParentId(dyno.getLong("parentId"));
            // 判断组织是否有权限
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                orgBean.setHasPerm(true);
            } else {
                orgBean.setHasPerm(judgeHasOrgPerm(orgBean, authorizedOrgResult.getHasPermOrgsWithSub()));
            }
            // 添加标签
            PermOTLazyTreeCommonHelper.addLabel(orgBean, companyMap.get(dyno.getLong("id")), dyno.getString("enable"), dyno.getString("structenable"), showCompanyName);
            return orgBean;
        }).collect(Collectors.toList());
    }

    /**
     * 过滤匹配的有权限的组织
     *
     */
    private static List<OrgTeamTreeBean> filterAuthorizedOrg(List<OrgTeamTreeBean> searchedOrgBeanList, AuthorizedOrgResultWithSub authorizedOrgResult) {
        // With full-org permission the searched list itself is returned as is.
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            return searchedOrgBeanList;
        }
        // 符合过滤条件的组织，用于后续根据这些组织拼组完整的树形结构
        List<OrgTeamTreeBean> authorizedOrgs = Lists.newArrayListWithExpectedSize(16);
        List<OrgSubInfo> hasPermOrgList = authorizedOrgResult.getHasPermOrgsWithSub();
        // Matching orgs keep their query order.
        for (OrgTeamTreeBean orgBean : searchedOrgBeanList) {
            if (judgeHasOrgPerm(orgBean, hasPermOrgList)) {
                authorizedOrgs.add(orgBean);
            }
        }
        return authorizedOrgs;
    }

    /**
     * 判断是否在有权限的组织范围内
     *
    */
    private static boolean judgeHasOrgPerm(OrgTeamTreeBean orgBean, List<OrgSubInfo> hasPermOrgList) {
        // A null or empty permission list grants nothing.
        if (CollectionUtils.isEmpty(hasPermOrgList)) {
            return false;
        }
        String orgLongNumber = orgBean.getStructLongNumber();
        for (OrgSubInfo orgInfo : hasPermOrgList) {
            // 匹配不包含下级的组织
            if (!orgInfo.isContainsSub() && HRStringUtils.equals(orgLongNumber, orgInfo.getLongStructNumber())) {
                return true;
            }
            // 匹配包含下级的组织: the org itself, or a path below it ("10!20" covers "10!20!30", not "10!200")
            if (orgInfo.isContainsSub() && (HRStringUtils.equalsIgnoreCase(orgLongNumber, orgInfo.getLongStructNumber())
                    || HRStringUtils.startsWithIgnoreCase(orgLongNumber, orgInfo.getLongStructNumber() + "!"))) {
                return true;
            }
        }
        // The org is reported as unauthorized when no entry matches.
        return false;
    }
}
