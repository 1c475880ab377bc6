/*
 * The message center's side of consumption. Each message-center record (hrcs_msgcenter) holds one
 * entry row per subscriber (msgsubno, subscriber, recstatus); recstatus stays "B" until that
 * subscriber's consumer reports the message handled. updateConsumeMsgInfo writes such a report onto
 * the entry row; retryMsgToBu pushes a record again to every subscriber whose entry is still "B",
 * through the consumer class and method that the subscriber (hrcs_msgsubscriber) names.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class MsgCenterServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MsgCenterServiceHelper.class);

    /**
     * 接收状态：B-未消费成功，C-已消费
     */
    private static final String REC_STATUS_WAIT = "B";
    /**
     * Set once the subscriber reports handle status "1".
     */
    private static final String REC_STATUS_DONE = "C";

    /**
     * 消费结果：1-已处理
     */
    private static final String HANDLE_STATUS_DONE = "1";

    /**
     * 消费方回写的分录字段
     */
    private static final String[] CONSUME_FIELDS = {"recstatus", "handlestatus", "consumemsg", "rectime"};

    /**
     * 反写订阅方的消费结果：msgCenterId、msgSubNo、businessTypeId、handleStatus（1-已处理，3-失败）、consumeMsg
     */
    public static void updateConsumeMsgInfo(Map<String, Object> consumeMsgMap) {
        // Either value may be a number or a string; msgSubNo is compared as a string below.
        Object msgCenterId = consumeMsgMap.get("msgCenterId");
        Object msgSubNo = consumeMsgMap.get("msgSubNo");
        LOGGER.info("MsgCenterServiceHelper-updateConsumeMsgInfo msgCenterId:{},msgSubNo:{},businessTypeId:{},handleStatus:{}",
                msgCenterId, msgSubNo, consumeMsgMap.get("businessTypeId"), consumeMsgMap.get("handleStatus"));
        HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject msgCenter = msgCenterHelper.queryOne(msgCenterId);
        // An unknown record is only logged; nothing is saved and no exception reaches the caller.
        if (msgCenter == null) {
            LOGGER.error("MsgCenterServiceHelper-updateConsumeMsgInfo msgCenter not found:{}", msgCenterId);
            return;
        }
        // Any other status, such as "3", leaves the row at "B", so retryMsgToBu pushes it again.
        String handleStatus = (String) consumeMsgMap.get("handleStatus");
        for (DynamicObject entry : msgCenter.getDynamicObjectCollection("entryentity")) {
            // Every entry row with this subscriber number is updated. If none matches, the record
            // is saved unchanged.
            if (HRStringUtils.equals(entry.getString("msgsubno"), msgSubNo == null ? null : msgSubNo.toString())) {
                entry.set("handlestatus", handleStatus);
                entry.set("consumemsg", consumeMsgMap.get("consumeMsg"));
                entry.set("rectime", new Date());
                entry.set("recstatus", HANDLE_STATUS_DONE.equals(handleStatus) ? REC_STATUS_DONE : REC_STATUS_WAIT);
            }
        }
        // Saves this freshly loaded record, not any copy a caller holds; retryMsgToBu copies the
        // result back.
        msgCenterHelper.saveOne(msgCenter);
    }

    /**
     * 重新推送消息给未消费成功的订阅方，并把订阅方回写的消费结果带回 msgCenter
     *
     * @param publisher 已加载的发布方，为空时按消息单据的 msgpublisher 查询
     */
    public static void retryMsgToBu(DynamicObject msgCenter, HRBaseServiceHelper msgCenterHelper,
            HRBaseServiceHelper publisherHelper, HRBaseServiceHelper subscriberHelper, DynamicObject publisher) {
        // A given publisher saves one query. Otherwise it is loaded by the record's publisher id
        // and may be null.
        DynamicObject msgPublisher = publisher != null ? publisher : publisherHelper.queryOne(msgCenter.get("msgpublisher_id"));
        for (DynamicObject entry : msgCenter.getDynamicObjectCollection("entryentity")) {
            // Only rows still at "B", in either letter case, are pushed again; rows at "C" are
            // never pushed again.
            if (!REC_STATUS_WAIT.equalsIgnoreCase(entry.getString("recstatus"))) {
                continue;
            }
            DynamicObject subscriber = subscriberHelper.queryOne(entry.get("subscriber_id"));
            // A missing subscriber is logged and skipped, and its row stays at "B".
            if (subscriber == null) {
                LOGGER.error("MsgCenterServiceHelper-retryMsgToBu subscriber not found, msgsubno:{}", entry.getString("msgsubno"));
                continue;
            }
            // An in-memory message that is not saved here. Its msgcenterbo carries the record id,
            // the same field buildConsumeContextByMsg reads.
            DynamicObject msgRecord = msgCenterHelper.generateEmptyDynamicObject();
            msgRecord.set("msgcenterbo", msgCenter.getPkValue());
            msgRecord.set("number", msgCenter.get("number"));
            msgRecord.set("name", msgCenter.get("name"));
            msgRecord.set("msgcontent", msgCenter.get("msgcontent"));
            msgRecord.set("msgsubno", entry.get("msgsubno"));
            // Business type and action come from the publisher and are null when it is missing.
            msgRecord.set("msgbusinesstype", msgPublisher == null ? null : msgPublisher.get("msgbusinesstype_id"));
            msgRecord.set("msgaction", msgPublisher == null ? null : msgPublisher.get("msgaction_id"));
            // A failing consumer is logged and the loop moves on to the next subscriber.
            try {
                invokeConsumer(subscriber.getString("consumerclass"), subscriber.getString("consumermethod"), msgRecord);
            } catch (Exception ex) {
                LOGGER.error("MsgCenterServiceHelper-retryMsgToBu consumer error, msgsubno:" + entry.getString("msgsubno"), ex);
            }
        }
        // 订阅方通过 updateConsumeMsgInfo 回写的结果，带回调用方持有的单据
        DynamicObject stored = msgCenterHelper.queryOne(msgCenter.getPkValue());
        // The reload picks up reports consumers wrote through updateConsumeMsgInfo, which saves
        // its own copy. Without it the caller's object keeps the old status, and a later save of
        // it would put that status back. If the record is gone, the caller's object is left as it
        // is.
        if (stored == null) {
            return;
        }
        for (DynamicObject entry : msgCenter.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject storedEntry : stored.getDynamicObjectCollection("entryentity")) {
                // Rows are paired by entry id and only the four consumer fields are copied, so
                // other values on the caller's rows stay as they are.
                if (entry.getLong("id") == storedEntry.getLong("id")) {
                    for (String field : CONSUME_FIELDS) {
                        entry.set(field, storedEntry.get(field));
                    }
                }
            }
        }
    }

    private static Object invokeConsumer(String className, String methodName, DynamicObject msgRecord) throws Exception {
        Class<?> clazz = Class.forName(className);
        // Finds only a public method with one DynamicObject parameter. A missing class or method
        // throws, which retryMsgToBu catches and logs.
        Method method = clazz.getMethod(methodName, DynamicObject.class);
        // Static methods need no instance; otherwise a new instance is made with the no-argument
        // constructor on every call.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
        return method.invoke(target, msgRecord);
    }
}
