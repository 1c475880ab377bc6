/*
 * Tests how RoleAssignLogService reads user-role relations back into assignment parameters and
 * logs their cancellation. Collection maps each stored relation to a parameter that carries its
 * source, and skips ids with no stored relation. Cancellation writes one log of type 1045 per
 * parameter, with the parameter as the before snapshot and an empty after snapshot.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignServiceTest;

class RoleAssignLogServiceTest extends StoreTest {

    @Test
    void plainRelationIsCollectedWithItsSource() {
        // A relation with customenable "0", a valid start and sourcetype "3" from init record 42.
        DynamicObject relat = save("hrcs_userrolerelat", "permfile", 501L, "role", "R1", "customenable", "0",
                "validstart", new Date(0L), "sourcetype", "3", "initrecord", 42L);

        List<UserRoleAssignParam> collected = RoleAssignLogService.collectRoleAssignInfos(List.of((Long) relat.getPkValue(), 7L));

        assertEquals(1, collected.size());
        UserRoleAssignParam param = collected.get(0);
        // customenable "0" is read back as isCustomData false, and the relation's own id becomes
        // the source's relate id.
        assertEquals("501 R1 false", param.getPermFileId() + " " + param.getRoleId() + " " + param.isCustomData());
        assertEquals(new Date(0L), param.getValidStart());
        assertEquals("3 42 " + relat.getPkValue(), param.getAssignSource().getSourceType() + " "
                + param.getAssignSource().getInitRecordId() + " " + param.getAssignSource().getRelateId());
        assertNull(RoleAssignLogService.collectRoleAssignInfoOne(7L));
    }

    @Test
    void cancellationIsLoggedPerAssignmentWithItsBeforeValue() {
        save("hrcs_userpermfile", "id", 502L, "user", 9002L);
        // The custom assignment is stored through RoleAssignService, and its relate id is then
        // collected along with the plain relation.
        UserRoleAssignParam custom = RoleAssignServiceTest.custom(502L);
        RoleAssignService.roleAssignUserBatch(List.of(custom));
        DynamicObject plain = save("hrcs_userrolerelat", "permfile", 501L, "role", "R1", "customenable", "0");
        List<UserRoleAssignParam> before = RoleAssignLogService.collectRoleAssignInfos(
                List.of(custom.getAssignSource().getRelateId(), (Long) plain.getPkValue()));

        RoleAssignLogService.logRoleAssignCancel(before, "hrcs_assignrole");

        DynamicObject[] logs = new HRBaseServiceHelper("hrcs_permlog").query("id",
                new QFilter[]{new QFilter("logtype", "=", 1045L)});
        assertEquals(2, logs.length);
        // The custom assignment's log comes first, with role R2, the given entity and
        // "deleteUserRole", and its before data keeps org 300 with the value true.
        assertEquals("R2 hrcs_assignrole deleteUserRole", logs[0].getString("role") + " "
                + logs[0].getString("opentitytype") + " " + logs[0].getString("description"));
        assertTrue(logs[0].getString("beforeopdata").contains("\"orgInfos\":{\"300\":true}"), logs[0].getString("beforeopdata"));
        assertEquals("", logs[1].getString("afteropdata"));
        assertFalse(logs[1].getBoolean("hashandle"));
        // The second log's number ends in "002".
        assertTrue(logs[1].getString("number").endsWith("002"));
    }
}
