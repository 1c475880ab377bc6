/*
 * Checks how OrgOptimLongNumberHelper turns org-team dimension values into a QFilter on an org's
 * id and structure long number. Before each test, two optimisation configs and three rows of admin
 * structure 1010 are saved. Each test builds a filter and runs it over four in-memory records
 * through passing, then compares the ids that pass. A null result is expected where no filter is
 * produced: a caller other than sys, another structure, or an entity type with no config row.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.common.model.DimValue;

class OrgOptimLongNumberHelperTest extends StoreTest {
    /**
     * Only structure 1010 is offered, mapped to 0; a map keyed by another structure makes the
     * helper return null.
     */
    private static final Map<Long, Long> ADMIN_STRUCT = Map.of(1010L, 0L);

    @BeforeEach
    void saveStructure() {
        // The list config on hrcs_x reads the long number through the org reference. The f7 config
        // is keyed on haos_adminorghr itself, and the f7 call on hrcs_y still yields a filter
        // while list on hrcs_z yields null.
        save("hrcs_orgoptimconfig", "optimtype", "list", "entitytype", "hrcs_x", "propkey", "org",
                "longnumberprop", "org.structlongnumber");
        save("hrcs_orgoptimconfig", "optimtype", "f7", "entitytype", "haos_adminorghr", "propkey", "id",
                "longnumberprop", "structlongnumber");
        // Org 1 is the root 001 and orgs 2 and 3 are its children; each row's history id is 90
        // plus the org id.
        save("haos_adminorgstructure", "orgteam", ref(1L), "structproject", ref(1010L), "structlongnumber", "001", "orgteamhisid", 91L);
        save("haos_adminorgstructure", "orgteam", ref(2L), "structproject", ref(1010L), "structlongnumber", "001!002", "orgteamhisid", 92L);
        save("haos_adminorgstructure", "orgteam", ref(3L), "structproject", ref(1010L), "structlongnumber", "001!003", "orgteamhisid", 93L);
    }

    private static DimValue value(String id, boolean containsSub, long structProjectId) {
        DimValue value = new DimValue(false, id, containsSub, false);
        value.setStructProjectId(structProjectId);
        return value;
    }

    private static List<DimValue> orgTwoAndThreeWithSub(long structProjectId) {
        return List.of(value("2", false, structProjectId), value("3", true, structProjectId));
    }

    /** The ids, among 2, 92, 4 and 5, of the records (org id, org long number) that pass the filter. */
    private static String passing(QFilter filter, String prefix) {
        StringBuilder ids = new StringBuilder();
        // Record 92 has org 2's long number and org 2's history id as its id. Record 5 sits under
        // 001!003, and record 4 is under neither selected org.
        Object[][] orgs = {{2L, "001!002"}, {92L, "001!002"}, {4L, "001!004"}, {5L, "001!003!005"}};
        for (Object[] org : orgs) {
            DynamicObject ref = fill(new DynamicObject(new DynamicObjectType("org")), "id", org[0], "structlongnumber", org[1]);
            // With an empty prefix the org object is tested directly, which matches the f7 config
            // whose long number property has no path; otherwise the org is nested under the prefix
            // property of an hrcs_x record.
            DynamicObject record = prefix.isEmpty() ? ref : fill(new DynamicObject(new DynamicObjectType("hrcs_x")), prefix, ref);
            if (filter.test(record)) {
                ids.append(org[0]).append(' ');
            }
        }
        return ids.toString().trim();
    }

    @Test
    void sysCallerOnTheAdminStructureGetsIdsAndLongNumberPrefixes() {
        // Org 2 is given without subordinates and org 3 with them. With in, org 2, its history id
        // 92 and org 5 (001!003!005, under 003) pass; with not in, only 4 (001!004) passes.
        QFilter in = OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_x", "org", "org", "haos_adminorghr", "sys",
                "list", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L), "in");
        QFilter notIn = OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_x", "org", "org", "haos_adminorghr", "sys",
                "list", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L), "not in");

        assertEquals("2 92 5", passing(in, "org"));
        assertEquals("4", passing(notIn, "org"));
    }

    @Test
    void deprecatedFormsAndF7Config() {
        // optim2LongNumber takes no operator and acts as in; the eight-argument
        // optim2LongNumberCommon omits the second property name and still honours not in.
        assertEquals("2 92 5", passing(OrgOptimLongNumberHelper.optim2LongNumber("hrcs_x", "org", "haos_adminorghr",
                "sys", "list", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L)), "org"));
        assertEquals("4", passing(OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_x", "org", "haos_adminorghr",
                "sys", "list", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L), "not in"), "org"));
        assertEquals("2 92 5", passing(OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_y", "id", "id",
                "haos_adminorghr", "sys", "f7", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L), "in"), ""));
    }

    @Test
    void noShortcutForCustomCallersOtherStructuresOrMissingConfig() {
        // Each call differs from a passing one in a single input: caller type custom, structure
        // 1020 in place of 1010, or entity type hrcs_z, which has no config row.
        assertNull(OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_x", "org", "org", "haos_adminorghr", "custom",
                "list", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L), "in"));
        assertNull(OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_x", "org", "org", "haos_adminorghr", "sys",
                "list", Map.of(1020L, 0L), orgTwoAndThreeWithSub(1020L), "in"));
        assertNull(OrgOptimLongNumberHelper.optim2LongNumberCommon("hrcs_z", "org", "org", "haos_adminorghr", "sys",
                "list", ADMIN_STRUCT, orgTwoAndThreeWithSub(1010L), "in"));
    }
}
