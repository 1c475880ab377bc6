/*
 * Checks how RoleDimRelatService turns saved entity control rows and role dimension rows into
 * per-role rule lists, entity dimension lists and the admin org dimension id.
 * saveDimensionsAndRoles writes entity metadata, two dimensions, the entity control of hrcs_x and
 * four role dimension records, using entity, dimension, entry, rows and crossot to build the
 * references and entry collections it saves. saveData saves fresh data before each test, and
 * customEntityDim adds the app parameter row whose flag changes which properties a role keeps.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.common.model.DimEft;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/** Roles R1 and R2 on entity hrcs_x: properties org and org.parent on the tree dimension 101, gender on the enum dimension 102. */
public class RoleDimRelatServiceTest extends StoreTest {
    /**
     * Root org saved before each test; its primary key is the org of the app parameter row written
     * by customEntityDim.
     */
    private DynamicObject buRoot;

    /** The same data, also used by the HRPermDimServiceHelper tests. */
    public static void saveDimensionsAndRoles() {
        // haos_adminorghr's metadata lists M_HIS, the hbp_histpl template, in its inherit path;
        // the org rule on that entity is expected to report hisModel=true, while the gender rule
        // on an enum dimension reports false.
        save("bos_entitymeta", "id", "M_TPL", "number", "hbp_commontpl", "inheritpath", "");
        save("bos_entitymeta", "id", "M_HIS", "number", "hbp_histpl", "inheritpath", "");
        save("bos_entitymeta", "id", "M_ORG", "number", "haos_adminorghr", "inheritpath", "M_HIS");
        // Both dimensions are saved before anything refers to them, because dimension(id) queries
        // the store and only finds what is already saved. Dimension 101 is the only one with
        // isadminorg "1".
        save("hrcs_dimension", "id", 101L, "number", "adminorg", "datasource", "hrbu", "showtype", "tree",
                "hrbu", ref(7L), "entitytype", entity("haos_adminorghr"), "isadminorg", "1", "enable", "1");
        save("hrcs_dimension", "id", 102L, "number", "gender", "datasource", "enum", "showtype", "list",
                "isadminorg", "0", "enable", "0");
        // The entity control rows, in this order, are what getDimAuthRange and getEntityDimList
        // are expected to return: org with auth range 1 and crossot ids 11 and 12, org.parent with
        // range 2, gender with range 1.
        save("hrcs_entityctrl", "entitytype", entity("hrcs_x"), "entryentity", rows(
                entry("propkey", "org", "dimension", dimension(101L), "authrange", "1", "ismust", Boolean.TRUE,
                        "crossot", crossot(11L, 12L)),
                entry("propkey", "org.parent", "dimension", dimension(101L), "authrange", "2", "ismust", Boolean.FALSE),
                entry("propkey", "gender", "dimension", dimension(102L), "authrange", "1", "ismust", Boolean.FALSE)));
        // R1's org.parent entry is disabled: with the custom entity dimension parameter on R1
        // loses that property, with it off R1 still gets it.
        save("hrcs_roledimension", "role", "R1", "dimension", dimension(101L), "bucafunc", 7L, "entry", rows(
                entry("app", "hrcs", "entitytype", entity("hrcs_x"), "propkey", "org", "enable", Boolean.TRUE),
                entry("app", "hrcs", "entitytype", entity("hrcs_x"), "propkey", "org.parent", "enable", Boolean.FALSE)));
        save("hrcs_roledimension", "role", "R1", "dimension", dimension(102L), "bucafunc", 7L, "entry", rows(
                entry("app", "hrcs", "entitytype", entity("hrcs_x"), "propkey", "gender", "enable", Boolean.TRUE)));
        // R2 lists only org on hrcs_x plus an entry for hrcs_y, yet is expected to get org and
        // org.parent in both modes. Its gender record uses bucafunc 8 while the queries pass 7,
        // and R2 gets no gender rule.
        save("hrcs_roledimension", "role", "R2", "dimension", dimension(101L), "bucafunc", 7L, "entry", rows(
                entry("app", "hrcs", "entitytype", entity("hrcs_x"), "propkey", "org", "enable", Boolean.TRUE),
                entry("app", "hrcs", "entitytype", entity("hrcs_y"), "propkey", "org", "enable", Boolean.TRUE)));
        save("hrcs_roledimension", "role", "R2", "dimension", dimension(102L), "bucafunc", 8L, "entry", rows(
                entry("app", "hrcs", "entitytype", entity("hrcs_x"), "propkey", "gender", "enable", Boolean.TRUE)));
    }

    static DynamicObject entity(String number) {
        // Uses the entity number as both id and number, the same string the service calls pass as
        // the entity.
        return fill(new DynamicObject(new DynamicObjectType("bos_entityobject")), "id", number, "number", number);
    }

    /** The dimension as a reference loads it. */
    static DynamicObject dimension(long id) {
        return new HRBaseServiceHelper("hrcs_dimension").queryOne(id);
    }

    static DynamicObject entry(Object... pairs) {
        return fill(new DynamicObject(new EntryType("entry")), pairs);
    }

    static DynamicObjectCollection rows(DynamicObject... entries) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // List.of throws NullPointerException on a null element, so every argument must be a built
        // entry.
        rows.addAll(List.of(entries));
        return rows;
    }

    private static DynamicObjectCollection crossot(long... ids) {
        // Multi-basedata collection: each row's fbasedataid holds the reference, and the
        // getDimAuthRange test reads the ids back from DimEft's toString as [11, 12].
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        for (long id : ids) {
            rows.add(entry("fbasedataid", ref(id)));
        }
        return rows;
    }

    @BeforeEach
    void saveData() {
        // Saved before the dimensions and roles so customEntityDim can refer to its primary key.
        buRoot = save("bos_org", "name", "root");
        saveDimensionsAndRoles();
    }

    private void customEntityDim(boolean on) {
        // Tests call this before querying; the row belongs to buRoot and sets customentitydim to
        // the flag.
        save("bos_appparameter", "appid", "15NPDX/GJFOO", "org", buRoot.getPkValue(), "customentitydim", on);
    }

    /**
     * Turns each role's rules into "dimensionId:propkey" strings in the order the service returns
     * them; Map equality ignores key order, so assertions check which roles appear and the order
     * of each role's rules.
     */
    private static Map<String, List<String>> describe(Map<String, List<RoleRuleInfo>> rules) {
        Map<String, List<String>> described = new TreeMap<>();
        rules.forEach((role, list) -> {
            List<String> texts = new ArrayList<>();
            list.forEach(rule -> texts.add(rule.getDimensionId() + ":" + rule.getPropkey()));
            described.put(role, texts);
        });
        return described;
    }

    @Test
    void rulesPerRoleFollowTheEntityControlAndTheRoleDimensions() {
        customEntityDim(false);
        // R3 has no role dimension records yet is still a key, with an empty list; R1 keeps
        // org.parent here although its entry for it is disabled.
        Map<String, List<RoleRuleInfo>> rules = RoleDimRelatService.getRoleDimPropRelatMap(Set.of("R1", "R2", "R3"),
                "hrcs", "hrcs_x", 7L, null);

        assertEquals(Map.of("R1", List.of("101:org", "101:org.parent", "102:gender"),
                "R2", List.of("101:org", "101:org.parent"), "R3", List.of()), describe(rules));
        // The first R1 rule is org on dimension 101; its toString carries the datasource hrbu, the
        // bucafunc 7 passed in, the dimension entity haos_adminorghr and the entity control auth
        // range 1.
        String orgRule = rules.get("R1").get(0).toString();
        assertTrue(orgRule.contains("roleId=R1") && orgRule.contains("dimensionType=hrbu")
                && orgRule.contains("orgFuncId=7") && orgRule.contains("dimEntityNumber=haos_adminorghr")
                && orgRule.contains("hisModel=true") && orgRule.contains("authRange=1"), orgRule);
        assertTrue(rules.get("R1").get(2).toString().contains("hisModel=false"));
        assertTrue(rules.get("R2").get(0).toString().contains("roleId=R2"));
    }

    @Test
    void customEntityDimensionDropsDisabledPropertiesAndPropKeyKeepsNestedOnes() {
        customEntityDim(true);

        // With the parameter on, R1 drops org.parent, whose role dimension entry is disabled,
        // while R2 keeps it.
        assertEquals(Map.of("R1", List.of("101:org", "102:gender"), "R2", List.of("101:org", "101:org.parent")),
                describe(RoleDimRelatService.getRoleDimPropRelatMap(Set.of("R1", "R2"), "hrcs", "hrcs_x", 7L, null)));
        // Passing propkey org limits R1's rules to that property.
        assertEquals(Map.of("R1", List.of("101:org")),
                describe(RoleDimRelatService.getRoleDimPropRelatMap(Set.of("R1"), "hrcs", "hrcs_x", 7L, "org")));
        // An entity with no control rows still yields a key per requested role, with no rules.
        assertEquals(Map.of("R1", List.of()),
                describe(RoleDimRelatService.getRoleDimPropRelatMap(Set.of("R1"), "hrcs", "hrcs_none", 7L, null)));
        // No roles give no keys.
        assertEquals(Map.of(), RoleDimRelatService.getRoleDimPropRelatMap(Set.of(), "hrcs", "hrcs_x", 7L, null));
    }

    @Test
    void deprecatedPathTakesRoleDimensionEntriesWithTheEntityAuthRange() {
        customEntityDim(true);
        // With propkey org this call returns one org rule each for R1 and R2 and, unlike
        // getRoleDimPropRelatMap, leaves out R3, which has no role dimension records.
        Map<String, List<RoleRuleInfo>> rules = RoleDimRelatService.getRoleDimPropRelat(Set.of("R1", "R2", "R3"),
                "hrcs", "hrcs_x", 7L, "org");

        assertEquals(Map.of("R1", List.of("101:org"), "R2", List.of("101:org")), describe(rules));
        assertTrue(rules.get("R1").get(0).toString().contains("authRange=1"));

        // The dimension id set holds only 102, yet all three entity control rows come back in
        // saved order.
        List<DimEft> authRanges = RoleDimRelatService.getDimAuthRange("hrcs_x", Set.of(102L));
        assertEquals(3, authRanges.size());
        // The regex keeps only the bracketed crossot list from each DimEft's toString, so org
        // shows [11, 12] and the others [].
        assertEquals("[1:[11, 12]:org, 2:[]:org.parent, 1:[]:gender]", authRanges.stream()
                .map(eft -> eft.getAuthRange() + ":" + eft.toString().replaceAll(".*crossot=(\\[[^]]*]).*", "$1") + ":" + eft.getPropKey())
                .toList().toString());
    }

    @Test
    void adminOrgDimensionAndEntityDimensionList() {
        // Dimension 101 is the only one saved with isadminorg "1".
        assertEquals(101L, RoleDimRelatService.getAdminOrgDimId());
        Map<String, List<Map<String, Object>>> dims = RoleDimRelatService.getEntityDimList(
                new QFilter("entitytype", "=", "hrcs_x"));

        // Keyed by entity number; each control row becomes a map of its dimension id, ismust flag
        // and propkey, in saved order.
        assertEquals(List.of(Map.of("dim", 101L, "ismust", true, "propkey", "org"),
                Map.of("dim", 101L, "ismust", false, "propkey", "org.parent"),
                Map.of("dim", 102L, "ismust", false, "propkey", "gender")), dims.get("hrcs_x"));
    }

    @Test
    void noAdminOrgDimensionGivesNull() {
        HRBaseServiceHelper dimensions = new HRBaseServiceHelper("hrcs_dimension");
        // Clearing isadminorg on 101 leaves no admin org dimension, and the lookup gives null
        // rather than 0.
        DynamicObject adminOrg = dimensions.queryOne(101L);
        adminOrg.set("isadminorg", "0");
        dimensions.save(new DynamicObject[]{adminOrg});

        assertNull(RoleDimRelatService.getAdminOrgDimId());
    }
}
