/*
 * Tree-dimension helpers of the permission checks: whether a set of dimension values stands for the
 * whole dimension, and the tidying of org entries on one structure (an entry under an ancestor that
 * includes its subordinates adds nothing). Ancestry is read from long structure numbers: an
 * ancestor's long number is a prefix of its descendants'.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.common.model.DimValue;

public class PermTreeDimServiceHelper {

    /**
     * 维度值中是否有全部，或动态条件的非空值
     */
    public static boolean hasAllOrNotNullDimValule(List<DimValue> dimValues) {
        return dimValues.stream().anyMatch(dimValue -> dimValue.isAll() || (dimValue.getDimVal() != null
                && dimValue.getDimVal().contains(DimValue.DYNACOND_DIMVAL_NOTNULL_TAG)));
    }

    /**
     * 去除单个结构中被包含下级的上级覆盖的组织，以及重复的组织
     *
     * @return 新的可修改列表
     */
    public static List<OrgSubInfo> trimRepeatedSubOrgSingleStruct(List<OrgSubInfo> orgSubInfos) {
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
        if (!other.isContainsSub()) {
            return false;
        }
        if (Objects.equals(orgSubInfo.getOrgId(), other.getOrgId())) {
            return !orgSubInfo.isContainsSub();
        }
        String longNumber = orgSubInfo.getLongStructNumber();
        String otherLongNumber = other.getLongStructNumber();
        return longNumber != null && otherLongNumber != null && longNumber.length() > otherLongNumber.length()
                && longNumber.startsWith(otherLongNumber);
    }
}
