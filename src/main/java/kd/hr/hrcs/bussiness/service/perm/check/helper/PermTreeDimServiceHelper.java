/*
 * Dimension helpers of the permission checks: the trees of tree dimensions (an HR BU function's org
 * structure in bos_org_structure: org, parent, longnumber, view = the function; a tree base data:
 * id, parent, longnumber), the values of flat dimensions, whether values stand for the whole
 * dimension, and the tidying and intersecting of org entries on one structure. Ancestry is read
 * from long structure numbers: an ancestor's long number is a prefix of its descendants'.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

/**
 * Static helpers with no caching here: each tree or value call queries the database again.
 */
public class PermTreeDimServiceHelper {

    /**
     * HR业务单元职能的组织树
     */
    public static Map<Long, TreeNodeInfo> getOrgLongNumberMap(Long funcId) {
        // The id field is "org", so tree nodes are keyed by org ID rather than by structure row
        // ID.
        return buildTree(new HRBaseServiceHelper("bos_org_structure").query("org,parent,longnumber",
                new QFilter[]{new QFilter("view", "=", funcId)}), "org");
    }

    /**
     * 树形基础资料的树
     */
    public static Map<Long, TreeNodeInfo> getTreeBdLongNumberMap(String entityType) {
        // An empty filter array reads every row of the base data entity.
        return buildTree(new HRBaseServiceHelper(entityType).query("id,parent,longnumber", new QFilter[0]), "id");
    }

    /**
     * 职能组织树上的授权组织，包含下级的展开为全部下级
     */
    public static List<Long> getAllSubordinateOrgs(Long bucaFuncId, Set<DimValueSubInfo> dimValues) {
        // Builds the whole function tree on each call before expanding the values.
        return expand(getOrgLongNumberMap(bucaFuncId), dimValues);
    }

    /**
     * 树形基础资料上的授权值，包含下级的展开为全部下级
     */
    public static List<Long> getAllSubordinateBds(String entityType, Set<DimValueSubInfo> dimValues) {
        return expand(getTreeBdLongNumberMap(entityType), dimValues);
    }

    /**
     * 枚举维度的全部值
     */
    public static List<String> getAllDimEnumValues(Long dimId) {
        // A dimension that cannot be found yields an empty list rather than null.
        List<String> values = new ArrayList<>();
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne(dimId);
        if (dimension != null) {
            dimension.getDynamicObjectCollection("entry").forEach(row -> values.add(row.getString("value")));
        }
        return values;
    }

    /**
     * 基础资料维度的全部值
     */
    public static List<String> getAllDimBdValues(String entityType) {
        List<String> values = new ArrayList<>();
        // IDs are returned as strings so they compare directly with DimValue string values.
        for (DynamicObject row : new HRBaseServiceHelper(entityType).queryOriginalArray("id", new QFilter[0])) {
            values.add(row.getString("id"));
        }
        return values;
    }

    /**
     * 无维度值，或含全部
     */
    public static boolean isContainAll(List<DimValue> dimValues) {
        // Null, empty, or any value flagged all all count as no restriction.
        return dimValues == null || dimValues.isEmpty() || dimValues.stream().anyMatch(DimValue::isAll);
    }

    /**
     * 两组组织的交集：一方覆盖另一方的组织时取被覆盖者
     */
    public static List<OrgSubInfo> subInfosIntersect(List<OrgSubInfo> one, List<OrgSubInfo> other) {
        // For each pair the narrower entry is kept: equal entries or right covered by left give
        // right, left covered by right gives left, unrelated pairs give nothing. Example: left org
        // 1 with subordinates, long number "1", and right org 2 without, "1!2", give org 2; the
        // contains check drops duplicates found through several pairs.
        List<OrgSubInfo> result = new ArrayList<>();
        for (OrgSubInfo left : one) {
            for (OrgSubInfo right : other) {
                OrgSubInfo common = left.equals(right) || isCoveredBy(right, left) ? right
                        : isCoveredBy(left, right) ? left : null;
                if (common != null && !result.contains(common)) {
                    result.add(common);
                }
            }
        }
        return result;
    }

    private static Map<Long, TreeNodeInfo> buildTree(DynamicObject[] rows, String idField) {
        // LinkedHashMap keeps the query order; a repeated ID keeps the last row.
        Map<Long, TreeNodeInfo> nodes = new LinkedHashMap<>(rows.length);
        for (DynamicObject row : rows) {
            long parentId = row.getLong("parent");
            // A parent of 0 is stored as null, marking a root.
            nodes.put(row.getLong(idField), new TreeNodeInfo(row.getLong(idField), parentId == 0L ? null : parentId,
                    row.getString("longnumber")));
        }
        // Children are linked only after every node exists, so row order does not matter; a parent
        // missing from the rows leaves the node unattached.
        nodes.values().stream().filter(node -> node.getParentId() != null && nodes.containsKey(node.getParentId()))
                .forEach(node -> nodes.get(node.getParentId()).getChildren().add(node));
        return nodes;
    }

    /**
     * Each value must parse as a Long. Its own ID is always added, even when it is not in the
     * tree; with subordinates every node that OrgInfo.isUnder places under its long number is
     * added too, and the list contains checks keep each ID once.
     */
    private static List<Long> expand(Map<Long, TreeNodeInfo> nodes, Set<DimValueSubInfo> dimValues) {
        List<Long> result = new ArrayList<>();
        for (DimValueSubInfo dimValue : dimValues) {
            Long id = Long.valueOf(dimValue.getValue());
            TreeNodeInfo node = nodes.get(id);
            if (!result.contains(id)) {
                result.add(id);
            }
            if (node == null || !dimValue.isContainsSub()) {
                continue;
            }
            nodes.values().stream().filter(other -> OrgInfo.isUnder(other.getLongStructNumber(), node.getLongStructNumber()))
                    .map(TreeNodeInfo::getId).filter(other -> !result.contains(other)).forEach(result::add);
        }
        return result;
    }

    /**
     * 维度值中是否有全部，或动态条件的非空值
     */
    public static boolean hasAllOrNotNullDimValule(List<DimValue> dimValues) {
        // Unlike isContainAll, a null list is not handled here, and an empty list gives false.
        return dimValues.stream().anyMatch(dimValue -> dimValue.isAll() || (dimValue.getDimVal() != null
                && dimValue.getDimVal().contains(DimValue.DYNACOND_DIMVAL_NOTNULL_TAG)));
    }

    /**
     * 去除单个结构中被包含下级的上级覆盖的组织，以及重复的组织
     *
     * @return 新的可修改列表
     */
    public static List<OrgSubInfo> trimRepeatedSubOrgSingleStruct(List<OrgSubInfo> orgSubInfos) {
        // An entry is kept unless an equal one is already kept or another entry covers it.
        // Example: org 1 with subordinates ("1"), org 2 without ("1!2") and org 1 without give
        // just org 1 with subordinates.
        List<OrgSubInfo> result = new ArrayList<>(orgSubInfos.size());
        for (OrgSubInfo orgSubInfo : orgSubInfos) {
            if (!result.contains(orgSubInfo)
                    && orgSubInfos.stream().noneMatch(other -> isCoveredBy(orgSubInfo, other))) {
                result.add(orgSubInfo);
            }
        }
        return result;
    }

    private static boolean isCoveredBy(OrgSubInfo orgSubInfo, OrgSubInfo other) {
        // Only an entry that includes subordinates can cover another.
        if (!other.isContainsSub()) {
            return false;
        }
        // For the same org, only the entry without subordinates is covered, so an entry never
        // covers itself.
        if (Objects.equals(orgSubInfo.getOrgId(), other.getOrgId())) {
            return !orgSubInfo.isContainsSub();
        }
        String longNumber = orgSubInfo.getLongStructNumber();
        String otherLongNumber = other.getLongStructNumber();
        // The appended "!" keeps "1!20" from being taken as under "1!2"; entries lacking a long
        // number are never covered.
        return longNumber != null && otherLongNumber != null && longNumber.startsWith(otherLongNumber + "!");
    }
}
