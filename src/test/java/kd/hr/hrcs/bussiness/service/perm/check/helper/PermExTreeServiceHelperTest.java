/*
 * Checks how PermExTreeServiceHelper subtracts excluded dimension values from included ones on an
 * org tree, and how PermExNoTreeServiceHelper handles dimensions that have no tree. Tests build
 * DimValue lists from pairs of id and containing-subordinates flag, then trim them against the
 * TreeNodeInfo map. The returned OrgSubInfo list is reduced to sorted strings by names. JUnit
 * creates a new instance per test, so the tree is rebuilt each time and removing a node in one
 * test leaves the others intact.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

/** On the tree A(1) -> B(2), D(4); B -> C(3), E(5). */
class PermExTreeServiceHelperTest {
    /**
     * Maps each node id to its TreeNodeInfo, while children are also linked through each node's
     * children list; the two can disagree, as the test that removes node 2 relies on.
     */
    private final Map<Long, TreeNodeInfo> tree = new HashMap<>();

    PermExTreeServiceHelperTest() {
        node(1L, null);
        node(2L, 1L);
        node(4L, 1L);
        node(3L, 2L);
        node(5L, 2L);
    }

    private void node(Long id, Long parentId) {
        // Each id is padded to 12 digits and appended to the parent's long number, so node 3 gets
        // 000000000001!000000000002!000000000003. Parents must be added before their children
        // because the parent is looked up here.
        String longNumber = String.format("%012d", id);
        if (parentId != null) {
            longNumber = tree.get(parentId).getLongStructNumber() + "!" + longNumber;
        }
        TreeNodeInfo node = new TreeNodeInfo(id, parentId, longNumber);
        tree.put(id, node);
        if (parentId != null) {
            tree.get(parentId).getChildren().add(node);
        }
    }

    private static List<DimValue> values(Object... idAndSub) {
        List<DimValue> values = new ArrayList<>();
        for (int i = 0; i < idAndSub.length; i += 2) {
            // Arguments come in pairs of id and Boolean flag; an odd count fails on the last
            // index.
            values.add(new DimValue(false, idAndSub[i].toString(), (Boolean) idAndSub[i + 1], false));
        }
        return values;
    }

    /** Each entry as "id" or "id+" (with its subordinates), sorted. */
    private static Set<String> names(List<OrgSubInfo> infos) {
        Set<String> names = new TreeSet<>();
        infos.forEach(info -> names.add(info.getOrgId() + (info.isContainsSub() ? "+" : "")));
        return names;
    }

    @Test
    void excludedSubtreeIsCutOutOfTheIncludedOne() {
        List<OrgSubInfo> granted = PermExTreeServiceHelper.trimExTreeBd(values(1, true), values(3, true), tree);

        // Excluding 3 with subordinates splits 1's subtree into single nodes 1, 2, 4 and 5, none
        // of them carrying the subordinates flag.
        assertEquals(Set.of("1", "2", "4", "5"), names(granted));
    }

    @Test
    void excludedNodeAloneGivesItsChildrenBack() {
        // Excluding 2 alone drops just that node; its children 3 and 5 stay granted.
        assertEquals(Set.of("1", "3", "4", "5"),
                names(PermExTreeServiceHelper.trimExTreeBd(values(1, true), values(2, false), tree)));
    }

    @Test
    void exclusionOutsideTheInclusionChangesNothingAndBothEmptyGrantNothing() {
        // Inclusion 3 with subordinates lies under 2 and is folded into 2+. Exclusion 4 lies
        // outside 2's subtree and leaves it whole.
        assertEquals(Set.of("2+"), names(PermExTreeServiceHelper.trimExTreeBd(values(2, true, 3, true), values(4, true), tree)));
        assertEquals(Set.of(), names(PermExTreeServiceHelper.trimExTreeBd(List.of(), null, tree)));
    }

    @Test
    void siblingWhoseLongNumberStartsWithAnothersIsNotItsDescendant() {
        Map<Long, TreeNodeInfo> siblings = new HashMap<>();
        String[] longNumbers = {"A1", "A1!B1", "A1!B1!C1", "A1!B10", "A1!B10!C2"};
        Long[] parentIds = {null, 1L, 2L, 1L, 4L};
        for (int i = 0; i < longNumbers.length; i++) {
            TreeNodeInfo node = new TreeNodeInfo(i + 1L, parentIds[i], longNumbers[i]);
            siblings.put(i + 1L, node);
            if (parentIds[i] != null) {
                siblings.get(parentIds[i]).getChildren().add(node);
            }
        }

        // A1!B10 starts with A1!B1 but is not its descendant. Node 4 is kept as its own entry and,
        // with its child 5 excluded, loses its subordinates flag, while 2 keeps 2+.
        assertEquals(Set.of("2+", "4"), names(PermExTreeServiceHelper.trimExTreeBd(values(2, true, 4, true), values(5, true), siblings)));
    }

    @Test
    void exclusionThatCannotBePlacedOnTheTreeFailsInsteadOfBeingDropped() {
        // Node 2 leaves the map but stays in node 1's children and as node 3's parent id, so
        // exclusion 3 cannot be placed.
        tree.remove(2L);

        assertThrows(KDBizException.class, () -> PermExTreeServiceHelper.trimExTreeBd(values(1, true), values(3, true), tree));
    }

    @Test
    void allInclusionStartsFromTheRoot() {
        List<DimValue> all = List.of(new DimValue(true));

        // An all value starts from the root 1; excluding 2 with subordinates leaves 1 and 4.
        assertEquals(Set.of("1", "4"), names(PermExTreeServiceHelper.trimExTreeBd(all, values(2, true), tree)));
        // The structure's root node comes from the map, which sends 1010 to node 1.
        List<OrgSubInfo> adminOrgs = PermExTreeServiceHelper.trimExAdminOrg(all, values(2, true), tree, 1010L, Map.of(1010L, 1L));
        assertEquals(Set.of("1", "4"), names(adminOrgs));
        String org4 = adminOrgs.stream().filter(info -> info.getOrgId() == 4L).findFirst().orElseThrow().toString();
        // Org 4 carries its own 12-digit segment as its structure number, not the full long
        // number, along with the structure id that was passed in.
        assertTrue(org4.contains("structNumber=000000000004") && org4.contains("structProjectId=1010"), org4);
        // without a root for the structure, "all" grants nothing
        assertEquals(Set.of(), names(PermExTreeServiceHelper.trimExAdminOrg(all, List.of(), tree, 1020L, Map.of())));
    }

    @Test
    void flatDimensionsIncludeAllOnAllOrNotNullAndExcludeOnlyWhatIsNamed() {
        List<String> allValues = List.of("m", "f", "x");
        // A value built from a name plus the not-null tag expands to all three values, as an empty
        // inclusion list does.
        DimValue notNull = new DimValue(false, "gender" + DimValue.DYNACOND_DIMVAL_NOTNULL_TAG, false, false);

        assertEquals(Arrays.asList(new DimValueSubInfo("m", false)),
                PermExNoTreeServiceHelper.inDimValue2SubInfo(values("m", false), allValues));
        assertEquals(3, PermExNoTreeServiceHelper.inDimValue2SubInfo(List.of(notNull), allValues).size());
        assertEquals(3, PermExNoTreeServiceHelper.inDimValue2SubInfo(List.of(), allValues).size());
        // Exclusion drops the subordinates flag, so f with subordinates comes back as f without
        // it, and null gives an empty list.
        assertEquals(List.of(), PermExNoTreeServiceHelper.exDimValue2SubInfo(null));
        assertEquals(List.of(new DimValueSubInfo("f", false)),
                PermExNoTreeServiceHelper.exDimValue2SubInfo(values("f", true)));
    }
}
