/*
 * Stand-in for the HR base library's data range of one HR BU capability function: its orgs (org id
 * -> include subordinates) and its dimension groups and exclusion groups.
 */
package kd.hr.hbp.common.model.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserBucaPermDataParam {
    private final Long bucaId;
    private final Map<Long, Boolean> orgInfos = new LinkedHashMap<>();
    private final List<DimGroupParam> userDimGroupData = new ArrayList<>();
    private final List<DimGroupParam> userExDimGroupData = new ArrayList<>();

    public UserBucaPermDataParam(Long bucaId) {
        this.bucaId = bucaId;
    }

    public Long getBucaId() {
        return bucaId;
    }

    public Map<Long, Boolean> getOrgInfos() {
        return orgInfos;
    }

    public List<DimGroupParam> getUserDimGroupData() {
        return userDimGroupData;
    }

    public List<DimGroupParam> getUserExDimGroupData() {
        return userExDimGroupData;
    }
}
