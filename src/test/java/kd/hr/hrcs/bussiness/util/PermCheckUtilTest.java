/*
 * Tests PermCheckUtil helpers on the StoreTest store. These cover system parameters read from
 * bos_appparameter, mapping a filter property onto its entry path, building SQL placeholders with
 * their matching arguments, and guarding and trimming custom parameter maps.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.hr.hrcs.bussiness.StoreTest;

class PermCheckUtilTest extends StoreTest {

    @Test
    void parametersAreReadForTheBuRootOrg() {
        // The child points at root, and the assertions below expect only values saved against root
        // to be read.
        DynamicObject root = save("bos_org", "name", "root");
        DynamicObject child = save("bos_org", "name", "child", "parent", root.getPkValue());
        save("bos_appparameter", "appid", "83bfebc8000037ac", "org", root.getPkValue(),
                "authoritychangenotice", Boolean.TRUE, "enablepermtolic", "1");
        save("bos_appparameter", "appid", "15NPDX/GJFOO", "org", child.getPkValue(), "customentitydim", Boolean.TRUE);
        save("bos_appparameter", "appid", "15NPDX/GJFOO", "org", root.getPkValue(), "limitassigndimrange", "true");

        assertTrue(PermCheckUtil.getSysParamAuthorityChangeNotice());
        assertTrue(PermCheckUtil.getSysParamLimitAssignDimRange());
        // only the text "true" counts, and a value saved for another org is not read
        assertFalse(PermCheckUtil.getSysParamAutoAssignLicense());
        assertFalse(PermCheckUtil.getSysParamCustomEntityDim());
    }

    @Test
    void missingParameterReadsFalse() {
        save("bos_org", "name", "root");

        assertFalse(PermCheckUtil.getSysParamAuthorityChangeNotice());
    }

    @Test
    void filterFieldPropIsLedFromTheMainEntity() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(fill(new DynamicObject(new EntryType("entryentity")), "org", 5L));
        // The role keeps "name" on its header and "org" only on its entry rows.
        save("hrcs_role", "name", "r", "entryentity", rows);

        assertEquals("name", PermCheckUtil.convertFilterFieldProp("hrcs_role", "name"));
        // A property found only on entry rows is prefixed with the entry key. A property found
        // nowhere is returned unchanged.
        assertEquals("entryentity.org.id", PermCheckUtil.convertFilterFieldProp("hrcs_role", "org.id"));
        assertEquals("nosuchprop", PermCheckUtil.convertFilterFieldProp("hrcs_role", "nosuchprop"));
    }

    @Test
    void sqlPlaceholdersLineUpWithParams() {
        // A LinkedHashSet fixes the order 5, 7, which the placeholders and the argument array must
        // share.
        Set<Long> ids = new LinkedHashSet<>(List.of(5L, 7L));

        // One "?" for each id, separated by commas and wrapped in parentheses. An empty set still
        // gives "()".
        assertEquals("(?,?)", PermCheckUtil.splitId(ids));
        assertEquals("()", PermCheckUtil.splitId(Set.of()));
        // The ids come first, in set order, and the extra arguments follow them.
        assertArrayEquals(new Object[]{5L, 7L, "a", "b"}, PermCheckUtil.assembleParams(ids, "a", "b"));
    }

    @Test
    void customParamsAreGuardedAndTrimmed() {
        Map<String, Object> params = new HashMap<>();
        // An empty map is replaced by another map, null gives an empty one, and a map that has
        // entries comes back as the same instance.
        assertNotSame(params, PermCheckUtil.nullGuard(params));
        assertTrue(PermCheckUtil.nullGuard(null).isEmpty());
        params.put("isLookUp", true);
        params.put("hr_dataperm_org", 1L);
        params.put("isLookUpX", true);
        params.put("", 2L);
        assertSame(params, PermCheckUtil.nullGuard(params));

        Map<String, Object> trimmed = PermCheckUtil.trimInvalidParam(params);

        // Only the two known keys survive. The near-miss "isLookUpX" and the empty key are
        // dropped.
        assertEquals(Map.of("isLookUp", true, "hr_dataperm_org", 1L), trimmed);
        // Trimming builds a new map and leaves the input with all four entries.
        assertEquals(4, params.size());
        assertTrue(PermCheckUtil.trimInvalidParam(null).isEmpty());
    }
}
