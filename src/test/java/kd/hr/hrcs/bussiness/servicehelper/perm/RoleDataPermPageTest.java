/*
 * Tests that the role data-permission helper loads a role's stored setup into the page-cache
 * wrapper, and exercises that wrapper's other accessors. Before each test, the setup writes all
 * data for role R9 to the test store through StoreTest's save. It then opens a form view whose
 * roleId custom parameter is R9, and a PermPageCacheUtil seeded with the assigned functions, the
 * assigned apps and the per-function dimensions. Each test calls the helper or the wrapper and
 * reads back what landed in the cache. The last test shows that clearControl empties the control,
 * group-control and dimension-result stores kept under the page id.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Role R9 under capability functions F1 (app hrpi) and F2 (app haos): orgs HQ and Branch, an entity rule and a base-data
 * rule on hrpi_person, a group with org teams Sales (on 1010) and Finance (stored on 2020, which relies on 1010) and
 * gender m, an exclusion group with gender f, and its gender link on hrpi_person switched off.
 */
class RoleDataPermPageTest extends StoreTest {
    /**
     * Function ids are kept as strings because the page maps key on them in that form;
     * Long.valueOf turns them into the stored id.
     */
    private static final String F1 = "1500000000001";
    private static final String F2 = "1500000000002";

    /**
     * Builds a standalone reference object of the given type from alternating name/value pairs,
     * for base-data fields such as org or structure project.
     */
    private static DynamicObject ref(String type, Object... pairs) {
        return fill(new DynamicObject(new DynamicObjectType(type)), pairs);
    }

    /**
     * Builds an entry collection with one row per pair array, each row filled the same way as ref.
     */
    private static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Object[] row : rows) {
            collection.add(fill(new DynamicObject(new EntryType("entry")), row));
        }
        return collection;
    }

    /**
     * Both fields are rebuilt before every test, so no test sees another's cache state.
     */
    private IFormView view;
    private PermPageCacheUtil page;

    @BeforeEach
    void saveRoleAndOpenPage() {
        // Only F1 carries app hrpi, which is why the assigned-app map in the catalogue test lists
        // F1 alone.
        save("hrcs_hrbucafunc", "id", Long.valueOf(F1), "number", "f1", "name", "Personnel", "entryentity", rows(new Object[]{"app", "hrpi"}));
        save("hrcs_hrbucafunc", "id", Long.valueOf(F2), "number", "f2", "name", "Org", "entryentity", rows(new Object[]{"app", "haos"}));
        // containssub true on HQ is what later reads back as includeSub true in F1's org map.
        save("hrcs_rolebu", "role", "R9", "hrbucafunc", Long.valueOf(F1), "org", ref("bos_org", "id", 100L, "number", "O100", "name", "HQ"), "containssub", true);
        save("hrcs_rolebu", "role", "R9", "hrbucafunc", Long.valueOf(F2), "org", ref("bos_org", "id", 200L, "number", "O200", "name", "Branch"), "containssub", false);
        // Both permission items point at rule 401, so the model merges them under the single key
        // "401" with permItem list [view, edit].
        save("hrcs_roledatarule", "role", "R9", "app", "hrpi", "entitytype", "hrpi_person",
                "roledataruleentry", rows(new Object[]{"permitem", "view", "datarule", 401L}, new Object[]{"permitem", "edit", "datarule", 401L}),
                "hrcs_rolebdruleentry", rows(new Object[]{"propkey", "org", "bddatarule", 402L, "propentnum", "haos_adminorghr"}));
        save("hrcs_dimension", "id", 201L, "number", "ot", "name", "Org team", "datasource", "orgteam", "showtype", "teamblock",
                "entitytype", ref("bos_entityobject", "id", "haos_adminorghr", "number", "haos_adminorghr"));
        save("hrcs_dimension", "id", 202L, "number", "gender", "name", "Gender", "datasource", "enum", "showtype", "checkbox",
                "entry", rows(new Object[]{"value", "m", "displayvalue", "Male"}, new Object[]{"value", "f", "displayvalue", "Female"}));
        save("haos_adminorghr", "id", 12L, "name", "Sales");
        save("haos_adminorghr", "id", 13L, "name", "Finance");
        save("haos_structproject", "id", 1010L);
        // Structure 2020 relies on 1010, and Finance's current structure project is expected to
        // resolve to 1010 through that link.
        save("haos_structproject", "id", 2020L, "relyonstructproject", ref("haos_structproject", "id", 1010L));
        // Only Sales (12) has a current-version structure row, on 1010.
        save("haos_adminorgstructure", "orgteam", ref("haos_adminorgteam", "id", 12L), "structproject", ref("haos_structproject", "id", 1010L),
                "status", "C", "datastatus", "1", "initstatus", "2", "iscurrentversion", "1");
        // Group 801 holds two org-team values and one gender value; once loaded, the org-team
        // values are keyed dimval#structproject, e.g. "12#1010" and "13#2020".
        save("hrcs_roledimgrp", "id", 801L, "role", "R9", "bucafunc", Long.valueOf(F1), "index", 1, "entry", rows(
                new Object[]{"dimension", 201L, "dimval", "12", "structproject", ref("haos_structproject", "id", 1010L), "containssub", true,
                        "admincontainssub", false, "valtype", "1"},
                new Object[]{"dimension", 201L, "dimval", "13", "structproject", ref("haos_structproject", "id", 2020L), "containssub", false,
                        "admincontainssub", false, "valtype", "1"},
                new Object[]{"dimension", 202L, "dimval", "m"}));
        save("hrcs_roleexdimgrp", "id", 802L, "role", "R9", "bucafunc", Long.valueOf(F1), "index", 1, "entry", rows(
                new Object[]{"dimension", 202L, "dimval", "f"}));
        // enable false makes this link appear in the role's disabled-relation map as
        // "hrpi#hrpi_person#gender" under dimension 202.
        save("hrcs_roledimension", "role", "R9", "dimension", 202L, "bucafunc", Long.valueOf(F1), "entry", rows(
                new Object[]{"app", "hrpi", "entitytype", "hrpi_person", "propkey", "gender", "enable", false}));
        view = new IFormView();
        view.getFormShowParameter().setCustomParam("roleId", "R9");
        page = new PermPageCacheUtil(view, false);
        // The assignment seeds are what the loader and the accessors read; only F1 gets dimensions
        // 201 and 202.
        page.setAssignedHrBuCaSet(Set.of(F1, F2));
        page.setAssignedAppSet(Set.of("hrpi"));
        page.setAssignedHrBuCaDim(Map.of(F1, Map.of("201", Map.of("dimId", "201", "showType", "teamblock", "dimensionNumber", "ot"),
                "202", Map.of("dimId", "202", "showType", "checkbox", "dimensionNumber", "gender"))));
    }

    /**
     * Picks the exclusion map (getReDimGroupMap) or the normal one, and reads group 802 or 801
     * from it; the result is keyed by dimension number, e.g. "ot" or "gender".
     */
    private static Map<String, DimModel> dims(RoleDataPermModel model, boolean exclusion) {
        return (exclusion ? model.getReDimGroupMap() : model.getDimGroupMap()).get(exclusion ? "802" : "801").getDimMap();
    }

    @Test
    void roleSetupIsLoadedIntoThePage() {
        // The helper takes the role from the view's roleId parameter and fills per-function models
        // into the page.
        RoleDataPermHelper.loadPermData(view, page);

        RoleDataPermModel f1 = page.getDataPerm(F1);
        assertEquals(Set.of("100"), f1.getOrgMap().keySet());
        assertEquals(true, f1.getOrgMap().get("100").get("includeSub"));
        assertEquals(List.of("view", "edit"), f1.getAppEntity2DataRules().get("hrpi#hrpi_person").getDataRuleMap().get("401").getPermItem());
        assertEquals(Set.of("org"), f1.getAppEntity2DataRules().get("hrpi#hrpi_person").getBdDataRuleMap().keySet());
        Map<String, Map<String, Object>> orgTeams = dims(f1, false).get("ot").getDimValues();
        // Both org-team values report structure project 1010: Sales from its own current row, and
        // Finance through 2020's relied-on project.
        assertEquals("Sales 1010,Finance 1010", orgTeams.get("12#1010").get("name") + " " + ((Map<?, ?>) orgTeams.get("12#1010").get("currentstructproject")).get("pkValue")
                + "," + orgTeams.get("13#2020").get("name") + " " + ((Map<?, ?>) orgTeams.get("13#2020").get("currentstructproject")).get("pkValue"));
        // The gender dimension shows its display name from the dimension entry, and its limit
        // reads back as 0.
        assertEquals("Male 0", dims(f1, false).get("gender").getDimValues().get("m").get("name") + " " + dims(f1, false).get("gender").getLimit());
        assertEquals("Female", dims(f1, true).get("gender").getDimValues().get("f").get("name"));
        assertEquals(Map.of("202", Set.of("hrpi#hrpi_person#gender")), f1.getRoleDimRelatDisableMap());
        assertEquals(Set.of("200"), page.getDataPerm(F2).getOrgMap().keySet());
        assertEquals(Set.of(F1, F2), page.getAllDataPerm().keySet());
        // The original snapshot keeps the same org-team keys as the working model.
        Map<String, RoleDataPermModel> original = page.getOriginalDataPermMap();
        assertEquals(Set.of("12#1010", "13#2020"), dims(original.get(F1), false).get("ot").getDimValues().keySet());
        // After loading, the original per-function dimensions equal the assigned ones seeded in
        // setup.
        assertEquals(page.getAssignedHrBuCaDim(), page.getOriginalHrBuCaDim());

        // Clearing drops every per-function model, so a later lookup returns null.
        page.clearAllDataPerm();
        assertNull(page.getDataPerm(F1));
    }

    @Test
    void dimensionGroupsAloneStructureProjectsAndValueNames() {
        // loadDimData returns the dimension groups per function without the org and rule parts.
        Map<String, RoleDataPermModel> groups = RoleDataPermHelper.loadDimData(view, page);
        assertEquals(Set.of("gender", "ot"), dims(groups.get(F1), false).keySet());

        // Reads group 801's stored entry rows in saved order: index 0 is Sales, 1 is Finance, 2 is
        // gender.
        List<DynamicObject> stored = List.of(new HRBaseServiceHelper("hrcs_roledimgrp").queryOne(801L).getDynamicObjectCollection("entry").toArray(new DynamicObject[0]));
        // Maps each org-team value to its current structure project; 13 gets 1010 through 2020's
        // reliance. An empty list gives an empty map.
        Map<String, DynamicObject> current = RoleDataPermHelper.getStructProject(stored);
        assertEquals("1010 1010", current.get("12").getPkValue() + " " + current.get("13").getPkValue());
        assertEquals(Map.of(), RoleDataPermHelper.getStructProject(List.of()));
        // Id 99 has no saved org record, so only names that are found come back.
        assertEquals(Map.of("12", "Sales"), RoleDataPermHelper.getDimensionValName(stored.get(0), Set.of("12", "99")));
        assertEquals(Map.of("m", "Male"), RoleDataPermHelper.getDimensionValName(stored.get(2), Set.of("m")));
        // A dimension with datasource basedata and no matching values yields an empty map.
        DynamicObject unknown = fill(new DynamicObject(new EntryType("entry")), "dimension", ref("hrcs_dimension", "id", 9L, "datasource", "basedata"));
        assertEquals(Map.of(), RoleDataPermHelper.getDimensionValName(unknown, Set.of("1")));
    }

    @Test
    void catalogueAssignedSetsAndPageState() {
        assertEquals(Set.of(F1, F2), page.getAllHrBuCaMap().keySet());
        assertEquals(Map.of("hrpi", Map.of(F1, "Personnel")), page.getAssignedAppHrBuCaMap());
        assertEquals("Org", page.getAssignedHrBuCaMap().get(F2).get("name"));
        // Updating replaces the assigned set with the functions of all the given groups; an empty
        // map leaves the set unchanged but empties the cloud set.
        page.updateAssignedBuCaFunc(Map.of("cloud", Set.of(F2)));
        assertEquals(Set.of(F2), page.getAssignedHrBuCaSet());
        page.updateAssignedBuCaFunc(Map.of());
        assertEquals(Set.of(F2), page.getAssignedHrBuCaSet());
        assertEquals(Set.of(), page.getAssignedCloudSet());

        // A second wrapper built on a cache with the same page id reads the values stored through
        // page.
        PermPageCacheUtil samePage = new PermPageCacheUtil(new IPageCache(view.getPageId()));
        assertEquals(Set.of("hrpi"), samePage.getAssignedAppSet());
        IPageCache other = new IPageCache();
        // The JSON stored under rolePerms is parsed into a list of maps when page reads it back.
        other.put("rolePerms", "[{\"perm\":\"view\"}]");
        samePage.setPageCache(other);
        assertEquals(List.of(Map.of("perm", "view")), page.getRoleFuncPermDataList());
        // Seven keys are tracked for the page at this point.
        assertEquals(7, page.getKeyList().size());

        page.updateFuncPermDataList(List.of(Map.of("perm", "edit")));
        page.setOriginalFuncPermDataList(List.of(Map.of("perm", "view")));
        assertEquals("[{perm=edit}] [{perm=view}]", page.getFuncPermDataList() + " " + page.getOriginalFuncPermDataList());
        // The raw fieldPermCache JSON is parsed into per-field models keyed app#entity#field.
        page.put("fieldPermCache", "{\"hrpi#hrpi_person#salary\":{\"canRead\":true,\"canWrite\":false}}");
        assertFalse(page.getFieldPermData().get("hrpi#hrpi_person#salary").isCanWrite());
        page.setAssignedAppEntity(Map.of("hrpi", List.of("hrpi_person")));
        assertEquals(Map.of("hrpi", List.of("hrpi_person")), page.getAssignedAppEntity());
        page.setEntityBuCaFuncMap(Map.of("hrpi_person", Map.of(F1, "Personnel")));
        assertEquals(Map.of("hrpi_person", Map.of(F1, "Personnel")), page.getAssignedEntityBuCaFuncMap());
        // Setting an empty map reads back as an empty map.
        page.setEntityBuCaFuncMap(Map.of());
        assertEquals(Map.of(), page.getAssignedEntityBuCaFuncMap());
        assertFalse(page.getDoNotSaveDimGrp());
        // Takes no argument and only switches the flag on.
        page.setDoNotSaveDimGrp();
        assertTrue(page.getDoNotSaveDimGrp());
    }

    @Test
    void assignedDimensionsOfTheRole() {
        // Reads the role's dimensions from the store; the enum list for 202 follows the dimension
        // entry order, m then f.
        page.setAssignedDimIntoCache("R9");
        Map<String, Map<String, Object>> info = page.getAssignedDimInfo();
        assertEquals("gender checkbox [m, f]", info.get("202").get("dimensionNumber") + " " + info.get("202").get("showType") + " " + info.get("202").get("enumList"));
        // Assigned dimensions are keyed dimId#buCaFuncId, e.g. "201#1500000000001".
        assertEquals(Map.of("buCaFuncId", F1, "dimId", "201", "dimensionNumber", "ot"), page.getAssignedDim().get("201#" + F1));
        page.setRealTimeBuCaFuncDim(Map.of(F2, Map.of()));
        assertEquals(Map.of(F2, Map.of()), page.getRealTimeBuCaFuncDim());
        page.setRoleDimData(Map.of("R9", Set.of("202")));
        assertEquals(List.of("202"), List.copyOf((java.util.Collection<?>) ((Map<?, ?>) page.getRoleDimData()).get("R9")));
        page.clearAssignedHrBuCaDim();
        assertEquals(Map.of(), page.getAssignedHrBuCaDim());
    }

    @Test
    void controlStateLivesInTheDistributedCache() {
        String pageId = page.getPageCache().getPageId();
        page.addControl("control_" + pageId, "k1", Map.of("a", 1));
        page.addControl("control_" + pageId, "k2", Map.of("b", 2));
        // A null value removes k2, so only k1 remains.
        page.addControl("control_" + pageId, "k2", null);
        assertEquals(Map.of("k1", Map.of("a", 1)), page.getAllControl("control_" + pageId));
        assertEquals(Map.of("a", 1), page.getControl("control_" + pageId, "k1"));
        page.setGrpControlList("grpControl_" + pageId, "g", List.of("x", "y"));
        assertEquals(List.of("x", "y"), page.getGrpControlList("grpControl_" + pageId, "g"));
        page.setDimResultSet("dimResult_" + pageId, "d1", Set.of("1"));
        page.setDimResultSet("dimResult_" + pageId, "d2", Set.of("2"));
        assertEquals(Set.of("1", "2"), page.getDimResultSet("dimResult_" + pageId));

        // The no-argument form clears the control_, grpControl_ and dimResult_ stores for this
        // page id; a missing control then reads as null, and lists and sets read as empty.
        page.clearControl();

        assertNull(page.getControl("control_" + pageId, "k1"));
        assertEquals(List.of(), page.getGrpControlList("grpControl_" + pageId, "g"));
        assertEquals(Set.of(), page.getDimResultSet("dimResult_" + pageId));
        page.addControl("other", "k", Map.of("c", 3));
        // The named form clears only the given key.
        page.clearControl("other");
        assertEquals(Map.of(), page.getAllControl("other"));
    }
}
