/*
 * Checks HRRelatePermSynTask, which copies permission items along hrcs_permrelat relations. Roles
 * holding a relation's main item on its main entity gain the related entity items, and relation
 * rows carry an issynrole flag that the task may set to 1. Tests save role grants and relations,
 * then run the task with the current request context. They then read back the roles granted per
 * entity and each relation's flags.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;

class HRRelatePermSynTaskTest extends StoreTest {
    private final HRBaseServiceHelper relations = new HRBaseServiceHelper("hrcs_permrelat");

    private static void grant(String role, String entity, String item) {
        save("perm_rolepermentry", "role", role, "app", "hrcs", "entitytype", entity, "permitem", item);
    }

    /**
     * Related entities come in pairs of entity and issyspreset flag. Every row starts with
     * issynrole 0 and the view item, and the header's main item is view.
     */
    private DynamicObject relation(String mainEntity, String... relatedEntityPreset) {
        DynamicObject relation = fill(relations.generateEmptyDynamicObject(), "bizapp", "hrcs",
                "entitytype", mainEntity, "mainpermitem", "view");
        DynamicObjectCollection rows = relation.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < relatedEntityPreset.length; i += 2) {
            rows.add(fill(new DynamicObject(new EntryType("entryentity")), "entitytypeid", relatedEntityPreset[i], "app", "hrcs", "permitemid", "view",
                    "issynrole", "0", "issyspreset", relatedEntityPreset[i + 1]));
        }
        relations.save(new DynamicObject[]{relation});
        return relation;
    }

    private static List<String> grants(String entity) {
        List<String> roles = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("perm_rolepermentry").query("role",
                new QFilter[]{new QFilter("entitytype", "=", entity)})) {
            roles.add(row.getString("role"));
        }
        // Sorted so the lists compare independently of query order.
        roles.sort(null);
        return roles;
    }

    private List<String> flags(DynamicObject relation) {
        List<String> flags = new ArrayList<>();
        relations.queryOne(relation.getPkValue()).getDynamicObjectCollection("entryentity")
                .forEach(row -> flags.add(row.getString("issynrole")));
        return flags;
    }

    private static void run() {
        new HRRelatePermSynTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void rolesHoldingTheMainItemGetTheRelatedItemsOnceAndRowsAreFlagged() {
        // R3 holds edit, not the main item view, so it gains nothing.
        grant("R1", "hrcs_role", "view");
        grant("R2", "hrcs_role", "view");
        grant("R2", "hrcs_userrole", "view");
        grant("R3", "hrcs_role", "edit");
        DynamicObject first = relation("hrcs_role", "hrcs_userrole", "1", "hrcs_rolebu", "1");
        // hrcs_rolebu appears in both relations, and the hrcs_permlog row is not preset.
        DynamicObject second = relation("hrcs_role", "hrcs_rolebu", "1", "hrcs_permlog", "0");

        run();
        // Running twice checks that grants are not duplicated: R2 already held hrcs_userrole, and
        // each role appears once.
        run();

        assertEquals(List.of("R1", "R2"), grants("hrcs_userrole"));
        assertEquals(List.of("R1", "R2"), grants("hrcs_rolebu"));
        // The non-preset hrcs_permlog is not granted, yet after the runs every row of both
        // relations, including that one, carries flag 1.
        assertEquals(List.of(), grants("hrcs_permlog"));
        assertEquals(List.of("1", "1"), flags(first));
        assertEquals(List.of("1", "1"), flags(second));
    }

    @Test
    void nothingToGrantLeavesTheRowsUnflagged() {
        grant("R1", "hrcs_role", "view");
        grant("R1", "hrcs_userrole", "view");
        DynamicObject held = relation("hrcs_role", "hrcs_userrole", "1");
        DynamicObject nonPreset = relation("hrcs_role", "hrcs_rolebu", "0");

        run();

        assertEquals(List.of("R1"), grants("hrcs_userrole"));
        // R1 already holds hrcs_userrole, so the preset row stays 0. The relation whose only row
        // is not preset grants nothing and also stays 0.
        assertEquals(List.of("0"), flags(held));
        assertEquals(List.of("0"), flags(nonPreset));
        assertEquals(List.of(), grants("hrcs_rolebu"));
    }
}
