/*
 * Org teams granted on the admin structure: each value of the structure gives its org team and,
 * with subordinates, every org team under it (haos_adminorgstructure of that structure).
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

public class CalcPermAdminStructService {

    private static final CalcPermAdminStructService INSTANCE = new CalcPermAdminStructService();

    public static CalcPermAdminStructService getInstance() {
        return INSTANCE;
    }

    /**
     * @param structId       取维度值的结构项
     * @param dependStructId 取组织的结构项
     */
    public List<OrgInfo> buildAdminOrgInfo(List<DimValue> dimValues, Long structId, Long dependStructId, Date startDate,
            Date endDate) {
        List<OrgInfo> structOrgs = CalcPermCommonService.getInstance().queryOrgInfos(false,
                new QFilter("structproject", "=", dependStructId), startDate, endDate);
        List<OrgInfo> granted = new ArrayList<>();
        for (DimValue dimValue : dimValues) {
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                continue;
            }
            for (OrgInfo orgInfo : structOrgs) {
                if (!orgInfo.getOrgTeamId().toString().equals(dimValue.getDimVal())) {
                    continue;
                }
                structOrgs.stream().filter(other -> other == orgInfo || dimValue.isContainsSub() && other.isUnder(orgInfo))
                        .filter(other -> !granted.contains(other)).forEach(granted::add);
            }
        }
        return granted;
    }
}
