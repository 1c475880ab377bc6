/*
 * HR orgs (HRBU): which admin orgs serve which business types (hrcs_hrbu: org, bussinesstype,
 * enable), and the root org of the admin-org tree (haos_adminorghr without parent).
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBUExtServiceHelper {

    /**
     * 根人力组织，无则为空
     */
    public static DynamicObject getRootHROrg() {
        return new HRBaseServiceHelper("haos_adminorghr").queryOne("id", new QFilter[]{
                new QFilter("parent", "is null", null), new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * 根据业务单元查人力组织
     *
     * @return 业务类型ID -> 其中为该业务类型人力组织的组织ID
     */
    public static Map<Long, List<Long>> getHROrgByIds(List<Object> adminOrgIds) {
        Map<Long, List<Long>> hrOrgs = new HashMap<>(16);
        for (DynamicObject hrbu : new HRBaseServiceHelper("hrcs_hrbu").query("org,bussinesstype", new QFilter[]{
                new QFilter("org", "in", adminOrgIds), new QFilter("enable", "=", "1")})) {
            hrOrgs.computeIfAbsent(hrbu.getLong("bussinesstype"), key -> new ArrayList<>()).add(hrbu.getLong("org"));
        }
        return hrOrgs;
    }
}
