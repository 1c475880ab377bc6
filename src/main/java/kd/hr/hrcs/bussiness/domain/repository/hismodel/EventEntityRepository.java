/*
 * Data access of the event-entity registration service: each call reads one entity through
 * HRBaseServiceHelper, either as flat rows of the selected fields or as loaded objects.
 */
package kd.hr.hrcs.bussiness.domain.repository.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EventEntityRepository {

    /**
     * 查询单条平铺数据，无数据时返回 null
     */
    public static DynamicObject getOriginalDynamicObject(String entityName, QFilter filter, String selectFields) {
        return new HRBaseServiceHelper(entityName).queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 查询平铺数据
     */
    public static DynamicObject[] getOriginalDynamicObjects(String entityName, QFilter filter, String selectFields) {
        return new HRBaseServiceHelper(entityName).queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    /**
     * 按主键加载数据，无数据时返回 null
     */
    public static DynamicObject getDynamicObjectById(String id, String entityName) {
        return new HRBaseServiceHelper(entityName).queryOne(id);
    }

    /**
     * 是否存在满足条件的数据
     */
    public static boolean isExists(String entityName, QFilter filter) {
        return new HRBaseServiceHelper(entityName).isExists(new QFilter[]{filter});
    }

    /**
     * 加载满足条件的数据
     */
    public static DynamicObject[] getDynamicObjects(String entityName, QFilter filter, String selectFields) {
        return new HRBaseServiceHelper(entityName).query(selectFields, new QFilter[]{filter});
    }
}
