/*
 * Properties of an entity as the permission checks see them: the field key a data rule filters
 * on (the full field name from the main entity), and the entity a dimension-controlled property
 * points to (the entity of its dimension in hrcs_entityctrl) with the call sources it covers.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

public class EntityPropParser {

    public static String getDataRuleFieldKey(String entityNumber, String propKey) {
        return PermCheckUtil.convertFilterFieldProp(entityNumber, propKey);
    }

    /**
     * 属性对应的基础资料实体，无则为空
     */
    public static String getPropTargetEntityNumber(String entityNumber, String propKey) {
        long dimId = getPropDimensionId(entityNumber, propKey);
        return dimId == 0L ? null : DimService.getDimEntityTypeById(dimId);
    }

    /**
     * 属性受控的维度，无则为0
     */
    public static long getPropDimensionId(String entityNumber, String propKey) {
        DynamicObject control = queryPropControl(entityNumber, propKey);
        return control == null ? 0L : control.getLong("entryentity.dimension");
    }

    /**
     * 属性维度的共享类型（逗号分隔的调用源），无则为空
     */
    public static String getPropAuthRange(String entityNumber, String propKey) {
        DynamicObject control = queryPropControl(entityNumber, propKey);
        return control == null ? null : control.getString("entryentity.authrange");
    }

    private static DynamicObject queryPropControl(String entityNumber, String propKey) {
        return new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalOne("entryentity.dimension,entryentity.authrange",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber), new QFilter("entryentity.propkey", "=", propKey)});
    }
}
