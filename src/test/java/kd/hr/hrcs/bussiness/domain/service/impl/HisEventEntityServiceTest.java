/*
 * Runs HisEventEntityService against the store, each test inside StoreTest's rolled-back
 * transaction. Setup saves entity objects 11 to 16, numbered hrcs_entity11 to hrcs_entity16. It
 * also saves two event-entity registrations: G1 uses 11, 12 and 13, and G2 uses 14, 15 and 16, as
 * its event, business-event and history-event entity. The tests check, against this data, the F7
 * template filter, when a modify is blocked, the repeat messages, the delete-reference message,
 * and the app and required-field checks.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;

class HisEventEntityServiceTest extends StoreTest {
    private final HisEventEntityService service = HisEventEntityService.getInstance();

    @BeforeEach
    void saveRegistrations() {
        // The modify test relies on entity 12 having the number hrcs_entity12, because it later
        // saves a row into that store entity.
        for (long id = 11; id <= 16; id++) {
            save("bos_entityobject", "id", id, "number", "hrcs_entity" + id);
        }
        saveRegistration(1L, "G1", 11L, 12L, 13L);
        saveRegistration(2L, "G2", 14L, 15L, 16L);
    }

    private static void saveRegistration(long id, String name, long evt, long busEvt, long hisEvt) {
        // The three entities are saved as bare id references, in event, business-event,
        // history-event order.
        save("hrcs_evententityreg", "id", id, "name", name, "number", "N" + id,
                "evententity", ref(evt), "busevententity", ref(busEvt), "hisevententity", ref(hisEvt));
    }

    /**
     * Builds an object that is only in memory, carrying an id, a number and the number of its
     * bizapp. checkBizApp compares that app number.
     */
    private static DynamicObject entity(long id, String number, String app) {
        return fill(new DynamicObject(new DynamicObjectType("bos_entityobject")), "id", id, "number", number,
                "bizappid", fill(new DynamicObject(new DynamicObjectType("bizapp")), "number", app));
    }

    /**
     * A reference that carries only a name. The delete test expects these names to appear in its
     * messages.
     */
    private static DynamicObject named(String name) {
        return fill(new DynamicObject(new DynamicObjectType("ref")), "name", name);
    }

    @Test
    void f7FilterLetsThroughTheInheritorsOfTheFieldsTemplate() {
        Map<String, String> templates = Map.of("evententity", "hbp_eventtpl", "busevententity", "hbp_busieventreltpl",
                "hisevententity", "hbp_eventrelhistpl");
        // Each template is saved with an empty inheritpath. M1 names the template directly in its
        // path. M2 has the template in the middle of a comma list. OTHER inherits only from BASE.
        templates.forEach((field, template) -> save("bos_entitymeta", "id", "TPL_" + field, "number", template, "inheritpath", ""));
        templates.keySet().forEach(field -> {
            save("bos_entitymeta", "id", "M1_" + field, "number", "m1", "inheritpath", "TPL_" + field);
            save("bos_entitymeta", "id", "M2_" + field, "number", "m2", "inheritpath", "BASE,TPL_" + field + ",M1_" + field);
        });
        save("bos_entitymeta", "id", "OTHER", "number", "other", "inheritpath", "BASE");
        // Only these ids get form rows, so for the business and history fields the M2 entity
        // cannot be listed, even though it inherits the template.
        for (String id : new String[]{"M1_evententity", "M2_evententity", "M1_busevententity", "M1_hisevententity", "OTHER", "TPL_evententity"}) {
            save("bos_formmeta", "id", id, "dentityid", id);
        }

        for (String field : templates.keySet()) {
            QFilter filter = service.setF7QFilter(new BeforeF7SelectEvent(() -> field));

            Set<String> listed = Arrays.stream(new HRBaseServiceHelper("bos_formmeta").query("id", new QFilter[]{filter}))
                    .map(f -> f.getString("dentityid")).collect(Collectors.toSet());
            // For evententity, both inheritors are listed. The template's own form row and OTHER
            // are not, so the template itself and unrelated entities are filtered out.
            assertEquals(field.equals("evententity") ? Set.of("M1_evententity", "M2_evententity") : Set.of("M1_" + field), listed);
        }
    }

    @Test
    void modifyIsBlockedOnlyWhenTheOldBusinessEntityHasRows() {
        DynamicObject evt = entity(11L, "e", "app");
        DynamicObject busEvt = entity(12L, "b", "app");

        // While entity 12 has no rows, every combination returns false, whether or not the first
        // flag is true or the history entity is changed away from G1's 13.
        assertFalse(service.checkModify(true, busEvt, evt, entity(13L, "h", "app"), 1L));
        assertFalse(service.checkModify(false, busEvt, evt, entity(16L, "h", "app"), 1L));
        assertFalse(service.checkModify(true, busEvt, evt, entity(16L, "h", "app"), 1L));

        save("hrcs_entity12", "name", "a row");

        // After one row exists, the call returns true with the flag set and a history entity (16)
        // that differs from registration 1's. Keeping 13 still returns false.
        assertTrue(service.checkModify(true, busEvt, evt, entity(16L, "h", "app"), 1L));
        assertFalse(service.checkModify(true, busEvt, evt, entity(13L, "h", "app"), 1L));
    }

    @Test
    void repeatNamesTheRegistrationThatUsesEachEntity() {
        // Registration 3 does not exist, so both G1 and G2 count as other registrations. Entity 16
        // is G2's history entity, yet the message speaks of the event entity, which is the role it
        // was passed in. Entity 99 is unused and gives no message. The business message comes
        // first.
        List<String> messages = service.checkRepeat(3L, entity(12L, "b", "a"), entity(16L, "e", "a"), entity(99L, "h", "a"));

        assertEquals(List.of("业务事务关系实体已被 “G1” 事务组引用。", "事务实体已被 “G2” 事务组引用。"), messages);
        // Checking registration 1 against its own entities yields nothing, so the registration
        // being checked is excluded from the search.
        assertEquals(List.of(), service.checkRepeat(1L, entity(12L, "b", "a"), entity(11L, "e", "a"), entity(13L, "h", "a")));
        assertEquals(List.of("历史版本事务关系实体已被 “G1” 事务组引用。"),
                service.checkRepeat(2L, entity(15L, "b", "a"), entity(14L, "e", "a"), entity(11L, "h", "a")));
    }

    @Test
    void deleteIsBlockedByTheAppsAndEntitiesThatUseTheGroup() {
        // Two identical Employee rows give a single mention, so repeats are merged. In the message
        // the app comes before the entity.
        save("hrcs_entityevent", "evententity", 1L, "entity", named("Employee"));
        save("hrcs_entityevent", "evententity", 1L, "entity", named("Employee"));
        save("hrcs_appdefaultevent", "evententity", 1L, "actionapp", named("Core HR"));
        save("hrcs_appdefaultevent", "evententity", 2L, "actionapp", named("Payroll"));
        save("hrcs_entityevent", "evententity", 3L, "entity", named("Position"));

        assertEquals("“G1”事务组：删除失败，已被“Core HR”应用、“Employee”实体引用。", service.checkIsRef(1L, "G1"));
        assertEquals("“G2”事务组：删除失败，已被“Payroll”应用引用。", service.checkIsRef(2L, "G2"));
        assertEquals("“G3”事务组：删除失败，已被“Position”实体引用。", service.checkIsRef(3L, "G3"));
        // A group with no references gives the empty string rather than a message.
        assertEquals("", service.checkIsRef(4L, "G4"));
    }

    @Test
    void bizAppAndRequiredFields() {
        DynamicObject evt = entity(11L, "e", "hr");

        assertTrue(service.checkBizApp(entity(12L, "b", "hr"), evt, entity(13L, "h", "hr")));
        // A single differing app number, on the history entity here, is enough to fail the check.
        assertFalse(service.checkBizApp(entity(12L, "b", "hr"), evt, entity(13L, "h", "fi")));

        // Returns true when something is missing. The cases are an empty name, an empty entity
        // number and a null history entity, and filling all of them gives false.
        assertFalse(service.checkMustFill("name", "no", entity(12L, "b", "hr"), evt, entity(13L, "h", "hr")));
        assertTrue(service.checkMustFill("", "no", entity(12L, "b", "hr"), evt, entity(13L, "h", "hr")));
        assertTrue(service.checkMustFill("name", "no", entity(12L, "", "hr"), evt, entity(13L, "h", "hr")));
        assertTrue(service.checkMustFill("name", "no", entity(12L, "b", "hr"), evt, null));
    }
}
