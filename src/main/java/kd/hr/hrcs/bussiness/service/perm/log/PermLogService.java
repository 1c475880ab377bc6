/*
 * Records and processes permission-change logs. consumerDyPermLog decodes a message-center record
 * into a list of log ids and loads the log rows that are still unhandled. It passes each row to
 * the handler class named by its log type, using reflection, and then always reports success or
 * failure back through rspConsumerMsg. initPermLog builds one log row for a role add, delete,
 * modify or copy, with before and after snapshots serialized to JSON, and saves it through
 * PermLogServiceHelper.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

/**
 * 授权日志业务
 */
public class PermLogService implements HRCSBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(PermLogService.class);

    /**
     * 操作类型：1010:【新增方案】
     */
    public static final long LOG_TYPE_NEW = 1010L;
    /**
     * 操作类型：1015 :复制新建权限方案
     */
    public static final long LOG_TYPE_COPY = 1015L;
    /**
     * 操作类型：1025:编辑方案
     */
    public static final long LOG_TYPE_MODIFY= 1025L;
    /**
     * 操作类型：1030:【删除】
     */
    public static final long LOG_TYPE_DELETE= 1030L;
    /**
     * Shared helper over the hrcs_permlog entity, used to load the log rows that a consumed
     * message refers to.
     */
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
    private static final HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");


    /**
     * 功能描述:权限日志消息处理方法
     *
     * @param msgDy
     * @Return kd.hr.hbp.common.mservice.HRMServiceResult
     */
    public HRMServiceResult consumerDyPermLog(DynamicObject msgDy) {
        LOGGER.info("PermLogService-msgInfo:msgDy:{}", msgDy);
        //处理消息失败/成功标识
        boolean successFlag = true;
        try {
            // 1.获取消息内容
            String contentBase64 = msgDy.getString("msgcontent");
            // The content is a Base64 string holding a serialized map; if decoding fails or the
            // result is not a Map, the exception reaches the catch below and the message is
            // reported as failed.
            Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);
            // 2.消息处理
            List<Long> permLogIds = (List<Long>) msgContent.get("permLogId");
            LOGGER.info("PermLogService-msgInfo:permLogId:{}", permLogIds);
            // Only rows whose hashandle is still false are loaded, so if the same message is
            // consumed again, ids already marked handled are skipped.
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", permLogIds),
                    new QFilter("hashandle", "=", Boolean.FALSE)};
            DynamicObject[] dynamicObjects = PERM_LOG_HELPER.loadDynamicObjectArray(qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each log type names a handler class, which is instantiated through its
                // no-argument constructor; its public doHandler(DynamicObject) is then called with
                // the log row.
                String handlerClass = dynamicObject.getString("logtype.handlerclass");
                invoke(handlerClass, "doHandler", dynamicObject);
            }
        } catch (Exception e) {
            // Any exception before or during the loop stops the remaining logs from being
            // processed and clears the flag, so the message center receives a failure status.
            successFlag = false;
            LOGGER.error("PermLogService-consumer-entryJob-fail", e);
        } finally {
            //3.消费消息后，回传给消息中心
            try {
                String successMsg = ResManager.loadKDString("权限日志处理完成。", "PermLogService_0", "hrmp-hrcs-business");
                String failMsg = ResManager.loadKDString("权限日志处理失败。", "PermLogService_1", "hrmp-hrcs-business");
                // Reporting back runs in finally so the message center always gets a status;
                // errors from the report itself are only logged, so they cannot replace the
                // result.
                rspConsumerMsg(msgDy, successFlag, successMsg, failMsg);
            } catch (Exception e) {
                LOGGER.error("PermLogService-rsp-consumer-entryJob-fail.", e);
            }
        }
        // The service call always returns success; a failure is visible only through the status
        // written back to the message center and through the error log.
        return HRMServiceResult.success();
    }

    /**
     * Loads the class by name, creates a fresh instance on every call and invokes the one-argument
     * method on it. Each listed reflective error is logged and turned into a null return. An
     * exception thrown inside the handler, which arrives wrapped as InvocationTargetException, is
     * logged and passed on, so a failing handler clears the caller's success flag.
     */
    private Object invoke(String clazzName, String methodName, DynamicObject dynamicObject) {
        try {
            Class<?> clazz = Class.forName(clazzName);
            Object object = clazz.newInstance();
            Method method = clazz.getMethod(methodName, DynamicObject.class);
            return method.invoke(object, dynamicObject);
        } catch (ClassNotFoundException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.ClassNotFoundException:", e);
        } catch (InstantiationException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.InstantiationException:", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.IllegalAccessException:", e);
        } catch (NoSuchMethodException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.NoSuchMethodException:", e);
        } catch (SecurityException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.SecurityException:", e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.IllegalArgumentException:", e);
        } catch (InvocationTargetException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.InvocationTargetException:", e);
            // 处理类自身失败时向上抛出，由调用方回传失败状态
            throw new IllegalStateException(e.getTargetException());
        }
        return null;
    }

    /**
     * 功能描述: 消费消息后，回传给消息中心
     *
     * @param msgDy
     * @param successFlag
     * @param successMsg
     * @param failMsg
     * @Return void
     */
    public static void rspConsumerMsg(DynamicObject msgDy, boolean successFlag, String successMsg, String failMsg) {
        // Builds the payload for MsgCenterServiceHelper.updateConsumeMsgInfo from the consumed
        // message's own center id, sub-number and business type; handleStatus is "1" when
        // successFlag is true and "3" otherwise, paired with the matching text.
        Map<String, Object> consumeMsgMap = new HashMap<>(8);
        // 消息中心关联
        consumeMsgMap.put("msgCenterId", msgDy.getLong("msgcenterbo"));
        // 获取消息子号
        consumeMsgMap.put("msgSubNo", msgDy.get("msgsubno"));
        // 获取业务类型
        consumeMsgMap.put("businessTypeId", msgDy.getLong("msgbusinesstype"));
        // 保存处理状态
        consumeMsgMap.put("handleStatus", successFlag ? "1" : "3");
        // 消息消费结果
        consumeMsgMap.put("consumeMsg", successFlag ? successMsg : failMsg);
        // 反写消息中心的消费结果
        MsgCenterServiceHelper.updateConsumeMsgInfo(consumeMsgMap);
    }


    /**
     * Saves a single log row straight away. opType is compared against add, del, modify and copy;
     * any other value leaves opentitytype, opbtnname and logtype unset, but the row is still
     * saved.
     */
    public static void initPermLog(String opType, RoleInfoLogModel beforeRoleInfoLogModel, RoleInfoLogModel roleInfoLogModel, String roleId) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
        // 创建动态对象集合
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // 创建动态对象
        DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
        // The number is the current time to the second in yyyyMMddHHmmss form with 001 appended,
        // so two logs created within the same second get the same number.
        permLogDy.set("number", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + "001");
        permLogDy.set("operator", RequestContext.get().getCurrUserId());
        permLogDy.set("operationtime", new Date());
        permLogDy.set("role", roleId);
        permLogDy.set("description", "");
        permLogDy.set("clienttype", "web");
        if (HRStringUtils.equals(opType,"add")){
            permLogDy.set("opentitytype", "hrcs_newrole");
            permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business"));
            permLogDy.set("logtype", LOG_TYPE_NEW);
        }else if (HRStringUtils.equals(opType,"del")){
            permLogDy.set("opentitytype", "hrcs_role");
            permLogDy.set("opbtnname", ResManager.loadKDString("删除", "PermLogService_4", "hrmp-hrcs-business"));
            permLogDy.set("logtype", LOG_TYPE_DELETE);
        }else if (HRStringUtils.equals(opType,"modify")){
            permLogDy.set("opentitytype", "hrcs_modifyrole");
            permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business"));
            permLogDy.set("logtype", LOG_TYPE_MODIFY);
        }else if (HRStringUtils.equals(opType,"copy")){
            permLogDy.set("opentitytype", "hrcs_modifyrole");
            permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business"));
            permLogDy.set("logtype", LOG_TYPE_COPY);
        }
        // Both role snapshots are stored on the row as JSON text.
        permLogDy.set("beforeopdata", SerializationUtils.toJsonString(beforeRoleInfoLogModel));
        permLogDy.set("afteropdata", SerializationUtils.toJsonString(roleInfoLogModel));
        dynamicObjectCollection.add(permLogDy);
        PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
    }

}
