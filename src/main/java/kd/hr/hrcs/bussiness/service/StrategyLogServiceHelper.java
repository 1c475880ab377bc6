/*
 * Strategy logs (hrcs_strategylog): one row per changed strategy object, with the operation, the
 * strategy entity, the object, its org, the operator, the time and the object before and after.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes one hrcs_strategylog row per changed strategy object and pairs it with its earlier state
 * by id.
 */
public class StrategyLogServiceHelper {

    /**
     * 策略日志操作类型
     */
    public enum StrategyLogEnum {
        USER_NEW,
        ORG_DISABLE,
        ORG_ENABLE,
        INHERITEDORG_MODIFY
    }

    /**
     * 记录策略变更前后日志
     *
     * @param newDys 变更后
     * @param oldDys 变更前，按ID对应
     * @param isProj 是否项目策略
     */
    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum logEnum, boolean isProj) {
        // Without an explicit type, each log row takes its entity name from the changed object's
        // own type.
        writeLog(newDys, oldDys, logEnum, isProj, null);
    }

    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum logEnum, boolean isProj,
            DynamicObjectType entityType) {
        // Earlier states are keyed by their id value; if two share an id, the later one in the
        // array wins.
        Map<Object, DynamicObject> oldById = new HashMap<>(oldDys.length);
        for (DynamicObject oldDy : oldDys) {
            oldById.put(oldDy.get("id"), oldDy);
        }
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_strategylog");
        // One timestamp serves the whole batch, so all rows of a call carry the same optime.
        Date now = new Date();
        // Only new objects produce rows; an earlier state with no matching new object is not
        // logged.
        for (DynamicObject newDy : newDys) {
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            // The enum constant's name, e.g. ORG_DISABLE, is stored as the operation type.
            log.set("optype", logEnum.name());
            log.set("isproj", isProj);
            log.set("entitytype", entityType != null ? entityType.getName() : newDy.getDynamicObjectType().getName());
            log.set("strategy", newDy.get("id"));
            log.set("orgteam", newDy.getLong("orgteam_id"));
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("optime", now);
            // When no earlier state has this id, String.valueOf(null) stores the text "null".
            log.set("beforedata", String.valueOf(oldById.get(newDy.get("id"))));
            log.set("afterdata", String.valueOf(newDy));
            // Each row is saved on its own, so there is one save per changed object.
            logHelper.saveOne(log);
        }
    }
}
