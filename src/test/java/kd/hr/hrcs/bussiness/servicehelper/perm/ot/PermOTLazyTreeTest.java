/*
 * Tests the lazy org-team tree helpers used by the permission pages: the root node, descendants,
 * the selected values held in the page's checkValue parameter, org lookups, common long-number
 * prefixes and search trees. saveStructures writes two admin structures, an org type and company
 * for Sales, and admin groups. The current user id in RequestContext decides which orgs a tree may
 * show: user 1 sees all of 1010, user 2 only Sales and below, and user 3 nothing. Each test starts
 * and ends as user 1, because some tests switch users.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * Admin structure 1010: Group 11 (10) -> Sales 12 (10!20) -> Sales East 14, Sales West 15; Group -> Finance 13 (10!30)
 * -> Finance North 16 (disabled); Group -> Service 17 (10!200). Structure 2010 relies on 1010: Projects 21 -> Team 22.
 * Sales is a company-type org of "Sales Co". User 1 is an admin of level 1, user 2 of level 5 managing Sales with
 * its subordinates; user 3 has no group.
 */
public class PermOTLazyTreeTest extends StoreTest {
    /**
     * The structure project ids passed as the tree scope.
     */
    private static final List<Long> ADMIN = List.of(1010L);

    private static DynamicObject ref(String type, Object... pairs) {
        return fill(new DynamicObject(new DynamicObjectType(type)), pairs);
    }

    /**
     * Saves one current structure row; number is the segment after the last '!', so "10!20!40"
     * gives "40", and index follows the id so rows sort by id.
     */
    private static void structRow(long id, long struct, String longNumber, long parent, String name, String enable) {
        String number = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        save("haos_adminorgstructure", "orgteam", ref("haos_adminorgteam", "id", id, "name", name, "number", "N" + id,
                "enable", enable, "otclassify", 1L, "structnumber", number), "structproject", struct, "parentorgteam", parent,
                "structlongnumber", longNumber, "enable", enable, "index", (int) id, "status", "C", "datastatus", "1",
                "initstatus", "2", "iscurrentversion", "1");
    }

    /** The data described above. */
    public static void saveStructures() {
        save("haos_structproject", "id", 1010L);
        // Structure 2010 relies on 1010.
        save("haos_structproject", "id", 2010L, "relyonstructproject", 1010L);
        structRow(11, 1010, "10", 0, "Group", "1");
        structRow(12, 1010, "10!20", 11, "Sales", "1");
        structRow(13, 1010, "10!30", 11, "Finance", "1");
        structRow(14, 1010, "10!20!40", 12, "Sales East", "1");
        structRow(15, 1010, "10!20!50", 12, "Sales West", "1");
        // Finance North is saved disabled, so it is hidden unless showdisable is set.
        structRow(16, 1010, "10!30!60", 13, "Finance North", "0");
        structRow(17, 1010, "10!200", 11, "Service", "1");
        structRow(21, 2010, "70", 0, "Projects", "1");
        structRow(22, 2010, "70!80", 21, "Team", "1");
        // Sales' company reference supplies the "Sales Co" label checked in the tree tests.
        save("haos_adminorghr", "id", 12L, "orgtype", ref("haos_adminorgtype", "id", 5L, "adminorgtypestd", ref("std", "id", 1030L)),
                "company", ref("haos_adminorghr", "id", 2L, "name", "Sales Co"));
        save("perm_admingroup", "id", 1L, "level", 1);
        save("perm_admingroup", "id", 2L, "level", 5);
        save("perm_admingroupuser", "admingroup", 1L, "user", 1L);
        save("perm_admingroupuser", "admingroup", 2L, "user", 2L);
        // includesub true lets user 2's range cover Sales East and Sales West as well.
        save("perm_admingrouporg", "admingroup", 2L, "orgteam", 12L, "structproject", 1010L, "includesub", Boolean.TRUE);
    }

    @BeforeEach
    void saveData() {
        saveStructures();
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Restores user 1, because some tests switch users on the shared request context.
     */
    @AfterEach
    void backToUserOne() {
        RequestContext.get().setCurrUserId(1L);
    }

    private static IFormView view(boolean showDisable) {
        IFormView view = new IFormView();
        // showdisable in the model decides whether disabled orgs are returned.
        view.getModel().setValue("showdisable", showDisable);
        return view;
    }

    /**
     * Ids are compared as sorted strings joined by commas, so result order does not matter.
     */
    private static String ids(List<OrgTeamTreeBean> beans) {
        return beans.stream().map(bean -> bean.getId().toString()).sorted().collect(Collectors.joining(","));
    }

    @Test
    void rootIsTheCommonAncestorOfWhatTheUserMaySee() {
        // For user 1 the root is Group 11, the top of structure 1010, shown enabled with the
        // entity-org icon.
        TreeNode root = PermOTLazyTreeCommonHelper.buildRootNode(ADMIN, true, false, view(false));
        assertEquals("11 Group false kdfont kdfont-shitizuzhi", root.getId() + " " + root.getText() + " " + root.isDisabled() + " " + root.getIcon());

        RequestContext.get().setCurrUserId(2L);
        // User 2's range starts at Sales, so the root is 12, and only 12 passes the root
        // permission check.
        assertEquals("12 Sales", PermOTLazyTreeCommonHelper.buildRootNode(ADMIN, false, false, view(false)).getId() + " Sales");
        assertTrue(PermOTLazyTreeCommonHelper.hasRootNodePerm(ADMIN, 12L));
        assertFalse(PermOTLazyTreeCommonHelper.hasRootNodePerm(ADMIN, 11L));

        RequestContext.get().setCurrUserId(3L);
        IFormView view = view(false);
        // User 3 has no admin group: the root comes back with a null id, and one notification is
        // added to the view.
        assertNull(PermOTLazyTreeCommonHelper.buildRootNode(ADMIN, true, false, view).getId());
        assertEquals(List.of("您没有当前组织架构的数据范围，请先联系上级管理员分配组织架构范围。"), view.getNotifications());
    }

    @Test
    void descendantsOfANodeWithAndWithoutDisabledOrgs() {
        // With showdisable false, Finance North (16) is left out of Group's descendants.
        List<OrgTeamTreeBean> shown = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(11L, ADMIN, false, true, view(false));
        assertEquals("12,13,14,15,17", ids(shown));
        OrgTeamTreeBean sales = shown.stream().filter(bean -> bean.getId() == 12L).findFirst().orElseThrow();
        // The company name becomes a label in the given colour.
        assertEquals("[Sales Co(#000000)]", String.valueOf(sales.getLabelPara()));
        // With showdisable true, the disabled 16 is returned with a grey status label.
        List<OrgTeamTreeBean> all = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(13L, ADMIN, false, true, view(true));
        assertEquals("16 [已停用(#999999)]", ids(all) + " " + all.get(0).getLabelPara());
        // The count includes disabled 16, giving 6; an unknown parent gives 0.
        assertEquals(6, PermOTLazyTreeCommonHelper.getAllChildrenCountByParentId(11L, ADMIN, false));
        assertEquals(0, PermOTLazyTreeCommonHelper.getAllChildrenCountByParentId(99L, ADMIN, false));
    }

    /** The page's selected values of dimension "org" in group g1: Sales and Finance on 1010, Team on 2010, a dynamic value. */
    public static IFormView pageWithSelection() {
        // The ordered JSONObject keeps insertion order of the values.
        JSONObject values = new JSONObject(true);
        values.put("12#1010", Map.of("includeSub", true, "includeSubAdminOrg", true, "valueType", "1"));
        values.put("13#1010", Map.of("includeSub", false, "includeSubAdminOrg", false, "valueType", "1"));
        values.put("22#2010", Map.of("includeSub", false, "includeSubAdminOrg", false, "valueType", "1"));
        values.put("15#21010", Map.of("includeSub", false, "includeSubAdminOrg", false, "valueType", "1"));
        values.put("99#1010", Map.of("includeSub", false, "valueType", "2"));
        // Builds checkValue with group g1 holding dimension org; the values map is inserted under
        // org's dimValues.
        JSONObject checkValue = JSONObject.parseObject("{\"dimGroupMap\":{\"g1\":{\"seq\":1,\"dimMap\":{\"org\":{\"dimNumber\":\"org\",\"limit\":\"0\"}}}}}");
        checkValue.getJSONObject("dimGroupMap").getJSONObject("g1").getJSONObject("dimMap").getJSONObject("org").put("dimValues", values);
        IFormView view = view(false);
        view.getFormShowParameter().setCustomParam("checkValue", checkValue);
        view.getFormShowParameter().setCustomParam("isRe", "false");
        // The control id names dimension org, group g1 and structure 1010.
        view.getFormShowParameter().setCustomParam("controlId", "dim#org#g1#1010");
        view.getFormShowParameter().setCustomParam("dimensionNumber", "org");
        return view;
    }

    @Test
    void selectedValuesOfThePageAndTheirEntryRows() {
        IFormView view = pageWithSelection();

        // Only the 1010 values of type 1 come back: the Team value on 2010, the value on 21010 and
        // the type-2 value are left out.
        assertEquals(new TreeSet<>(List.of("12#1010", "13#1010")), new TreeSet<>(PermOTLazyTreeCommonHelper.getSelectedAdminOrgValueMap(view).keySet()));
        assertEquals(new TreeSet<>(List.of(12L, 13L)), new TreeSet<>(PermOTLazyTreeCommonHelper.getSelectedOrgIds(view)));
        JSONObject checkValue = view.getFormShowParameter().getCustomParam("checkValue");
        assertEquals(2, PermOTLazyTreeCommonHelper.getSelectedOrgIds(view, checkValue).size());
        // Ids are read from the part before '#'; the "#7" key has no id part and is dropped.
        assertEquals(List.of(5L), PermOTLazyTreeCommonHelper.getSelectedOrgIds(Map.of("5", Map.of(), "#7", Map.of())));
        view.getFormShowParameter().setCustomParam("controlId", "dim#org#g9#1010");
        // With group g9, which the checkValue lacks, the selection is empty.
        assertEquals(Map.of(), PermOTLazyTreeCommonHelper.getSelectedAdminOrgValueMap(view, checkValue));

        // Entry beans carry the include-sub flags of each selected 1010 value.
        List<OrgTeamTreeBean> entries = PermOTLazyTreeCommonHelper.buildEntryData(pageWithSelection(), "1010", false, true);
        assertEquals("12 true false,13 false false", entries.stream().sorted((a, b) -> a.getId().compareTo(b.getId()))
                .map(bean -> bean.getId() + " " + bean.getIncludesub() + " " + bean.getIncludeSubAdminOrg()).collect(Collectors.joining(",")));
    }

    @Test
    void orgInfoEntryIdsAndLongNumberPrefixes() {
        // Asking on 2010 still finds Sales on 1010, with no reliance, and Team on 2010, which
        // relies on 1010.
        List<OrgTeamTreeBean> infos = PermOTLazyTreeCommonHelper.getAdminOrgInfoByIds(List.of(12L, 22L), "2010", false, true);
        assertEquals("12 1010 null,22 2010 1010", infos.stream().sorted((a, b) -> a.getId().compareTo(b.getId()))
                .map(bean -> bean.getId() + " " + bean.getStructProject() + " " + bean.getStructProjectRelyOn()).collect(Collectors.joining(",")));
        OrgTeamTreeBean sales = PermOTLazyTreeCommonHelper.getAdminOrgInfoById(12L, "1010", false, false);
        // With the last flag false, Sales carries no company label, so the first label is null.
        assertEquals("Sales null", sales.getName() + " " + sales.getLabelPara().stream().findFirst().orElse(null));

        IFormView view = view(false);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(fill(new DynamicObject(new EntryType("entryentity")), "id", 14L));
        rows.add(fill(new DynamicObject(new EntryType("entryentity")), "id", 15L));
        view.getModel().setValue("entryentity", rows);
        // Org ids are read from the entryentity rows in row order.
        assertEquals(List.of(14L, 15L), PermOTLazyTreeCommonHelper.getOrgIdsByEntry(view));

        DynamicObject[] longNumbers = {ref("r", "structlongnumber", "10!20!40"), ref("r", "structlongnumber", "10!20!50"), ref("r", "structlongnumber", "10!20")};
        // Common prefix of "10!20!40", "10!20!50" and "10!20" is "10!20", compared in whole
        // segments.
        assertEquals("10!20", PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber("!", longNumbers));
        // "10!20!30" and "10!2" share "10!2", but the partial segment is cut back to the
        // separator, giving "10!".
        assertEquals("10!", PermOTLazyTreeCommonHelper.commonPrefix("!", "10!20!30", "10!2"));
    }

    @Test
    void searchTreeShowsMatchesUnderTheirAncestors() {
        // The words match Sales East (14) and the disabled Finance North (16), which shows because
        // showdisable is true; both hang under their ancestors 12 and 13 below root 11.
        TreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("East North", ADMIN, Map.of("1010", ""), false, true, view(true));

        assertEquals("11", root.getId());
        assertEquals(List.of("12", "13"), root.getChildren().stream().map(TreeNode::getId).sorted().collect(Collectors.toList()));
        TreeNode sales = root.getChildren().stream().filter(node -> node.getId().equals("12")).findFirst().orElseThrow();
        // The ancestor Sales stays enabled and keeps its company label.
        assertEquals("14 false [Sales Co(#000000)]", sales.getChildren().get(0).getId() + " " + sales.isDisabled() + " " + sales.getLabelPara());
        // No match gives a null root.
        assertNull(PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("Nothing", ADMIN, Map.of(), false, true, view(true)));
    }

    @Test
    void restrictedUserSearchesOnlyWithinItsOrgs() {
        RequestContext.get().setCurrUserId(2L);

        TreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("East Service", ADMIN, Map.of(), false, false, view(false));

        // Service (10!200) is not under Sales (10!20)
        assertEquals("12", root.getId());
        // Only Sales East matches inside user 2's range, shown enabled under root Sales.
        assertEquals(List.of("14"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertFalse(root.getChildren().get(0).isDisabled());
        // A search whose only match lies outside the user's range gives a null root.
        assertNull(PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("Service", ADMIN, Map.of(), false, false, view(false)));
    }
}
