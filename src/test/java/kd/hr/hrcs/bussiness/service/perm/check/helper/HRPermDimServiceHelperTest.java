/*
 * Checks HRPermDimServiceHelper's dimension lookups, each role's properties on the admin org
 * dimension, and entity permission type rows; the first two tests reuse
 * RoleDimRelatServiceTest.saveDimensionsAndRoles, the last saves its own config rows.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatService;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatServiceTest;

class HRPermDimServiceHelperTest extends StoreTest {

    @Test
    void dimensionLookups() {
        RoleDimRelatServiceTest.saveDimensionsAndRoles();

        assertEquals(101L, HRPermDimServiceHelper.getAdminOrgDimId());
        assertEquals(102L, HRPermDimServiceHelper.getDimensionIdByNumber("gender"));
        assertNull(HRPermDimServiceHelper.getDimensionIdByNumber("none"));
        // adminorg is dimension 101, which is saved enabled.
        assertEquals(101L, HRPermDimServiceHelper.getDimTypeId("adminorg"));
        // a disabled dimension counts as none
        assertEquals(0L, HRPermDimServiceHelper.getDimTypeId("gender"));
    }

    @Test
    void rolePropertiesOnTheAdminOrgDimensionAndDimensionIdsOfRules() {
        RoleDimRelatServiceTest.saveDimensionsAndRoles();

        // R1 gets org.parent although its role dimension entry for it is disabled; R3, with no
        // role dimension records, is absent rather than empty.
        assertEquals(Map.of("R1", Set.of("org", "org.parent"), "R2", Set.of("org")),
                HRPermDimServiceHelper.getRoleDimAdminOrgProp(Set.of("R1", "R2", "R3"), "hrcs", "hrcs_x"));
        // List.copyOf keeps the returned collection's iteration order, so this also checks that
        // org comes before org.parent.
        assertEquals(List.of("org", "org.parent"), List.copyOf(
                HRPermDimServiceHelper.getRoleDimAdminOrgProp(Set.of("R1"), "hrcs", "hrcs_x").get("R1")));
        // Collects the distinct dimension ids across all rules of R1 and R2.
        assertEquals(Set.of(101L, 102L), HRPermDimServiceHelper.collectEntityDimIds(
                RoleDimRelatService.getRoleDimPropRelatMap(Set.of("R1", "R2"), "hrcs", "hrcs_x", 7L, null)));
    }

    @Test
    void entityPermTypeConfigRowsOfTheEntity() {
        save("hrcs_orgpermconfig", "entitytype", "hrcs_x", "propkey", "org", "orgpermtype", "1");
        save("hrcs_orgpermconfig", "entitytype", "hrcs_y", "propkey", "org", "orgpermtype", "2");

        // Only the hrcs_x row comes back; the hrcs_y row belongs to another entity.
        DynamicObjectCollection config = HRPermDimServiceHelper.getEntityPermTypeConfig("hrcs_x");

        assertEquals(1, config.size());
        assertEquals("org|1", config.get(0).getString("propkey") + "|" + config.get(0).getString("orgpermtype"));
    }
}
