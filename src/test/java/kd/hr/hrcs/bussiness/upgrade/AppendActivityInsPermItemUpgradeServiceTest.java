/*
 * Runs AppendActivityInsPermItemUpgradeService on the store after granting HELD to roles, then
 * reads back each role's perm items. A role holding HELD on hrcs_activityins is expected to gain
 * the four other items, while one holding it on hrcs_activity stays as it was. When some of those
 * items are not saved, the run is expected to fail, its error text names a missing item, and the
 * role gains none of them.
 */
package kd.hr.hrcs.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;

class AppendActivityInsPermItemUpgradeServiceTest extends StoreTest {
    private static final String HELD = "47150e89000000ac";
    private final HRBaseServiceHelper rolePerms = new HRBaseServiceHelper("perm_rolepermentry");

    /**
     * Saves bare perm items that carry only an id.
     */
    private void saveItems(String... ids) {
        for (String id : ids) {
            save("perm_permitem", "id", id);
        }
    }

    /**
     * Saves one role permission row that gives the role the item on that entity type.
     */
    private void grant(long role, String entity, String item) {
        save("perm_rolepermentry", "role", role, "entitytype", entity, "permitem", item);
    }

    /**
     * A TreeSet, so the comparison ignores row order and duplicate grants.
     */
    private Set<String> itemsOf(long role) {
        Set<String> held = new TreeSet<>();
        Arrays.stream(rolePerms.query("permitem", new QFilter[]{new QFilter("role", "=", role)}))
                .forEach(row -> held.add(row.getString("permitem")));
        return held;
    }

    @Test
    void rolesHoldingTheItemGetTheNewItems() {
        saveItems(HELD, "13X5SMBB5W6I", "0K6+MBJ9Z+KL", "4730fc9f000004ae", "19VS4B4PNQ9Y");
        grant(11L, "hrcs_activityins", HELD);
        grant(12L, "hrcs_activity", HELD);

        UpgradeResult result = new AppendActivityInsPermItemUpgradeService()
                .afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");

        assertTrue(result.isSuccess());
        // The result carries level "warning" even when it succeeds.
        assertEquals("warning", result.getEl());
        assertEquals(new TreeSet<>(Arrays.asList(HELD, "13X5SMBB5W6I", "0K6+MBJ9Z+KL", "4730fc9f000004ae",
                "19VS4B4PNQ9Y")), itemsOf(11L));
        assertEquals(Set.of(HELD), itemsOf(12L));
    }

    @Test
    void failedPermResultGivesFailureWithProcessText() {
        // Here "0K6+MBJ9Z+KL", "4730fc9f000004ae" and "19VS4B4PNQ9Y" are not saved.
        saveItems(HELD, "13X5SMBB5W6I");
        grant(11L, "hrcs_activityins", HELD);

        UpgradeResult result = new AppendActivityInsPermItemUpgradeService()
                .afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("0K6+MBJ9Z+KL"));
        // Even the saved "13X5SMBB5W6I" is not appended, so nothing is added when the run fails.
        assertEquals(Set.of(HELD), itemsOf(11L));
    }
}
