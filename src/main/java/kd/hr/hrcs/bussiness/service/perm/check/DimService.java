/*
 * Permission dimensions (hrcs_dimension): data source (hrbu, basedata, enum, orgteam), show type
 * ("tree" for a tree), the HR BU function of an hrbu dimension and the entity of a base-data one.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DimService {

    /**
     * 维度信息：datasource、showtype、bucafuncid、entitytype、id
     */
    public static Map<String, Object> getDimInfoById(Long dimId) {
        Map<String, Object> dimInfo = new HashMap<>(8);
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne(dimId);
        if (dimension == null) {
            return dimInfo;
        }
        dimInfo.put("id", dimension.getLong("id"));
        dimInfo.put("datasource", dimension.getString("datasource"));
        dimInfo.put("showtype", dimension.getString("showtype"));
        dimInfo.put("bucafuncid", dimension.get("hrbu") == null ? null : dimension.getLong("hrbu.id"));
        dimInfo.put("entitytype", dimension.getString("entitytype.id"));
        return dimInfo;
    }

    /**
     * 维度对应实体，无则为空串
     */
    public static String getDimEntityTypeById(Long dimId) {
        Object entityType = getDimInfoById(dimId).get("entitytype");
        return entityType == null ? "" : entityType.toString();
    }
}
