/*
 * Publishes strategy changes on the message center: per business type, one hrcs_msgcenter record
 * of the publisher of that business type (hrcs_msgpublisher.msgbusinesstype), with one entry per
 * subscriber of the publisher (hrcs_msgsubscriber.msgpublisher); the content is the business type
 * and its changes. The record is delivered to the subscribers at once; entries that fail stay
 * waiting ("B") for the message-center retry task.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

/**
 * Each business type is published on its own: the record is saved, delivered, then saved again,
 * and nothing is shared between calls.
 */
public class StrategyChangeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(StrategyChangeServiceHelper.class);

    public static void batchPublishMsg(Map<Long, List<StrategyChangeInfo>> changeInfoMap) {
        // Business types are published one by one in the map's iteration order.
        changeInfoMap.forEach(StrategyChangeServiceHelper::publishMsg);
    }

    public static void publishMsg(Long businessTypeId, List<StrategyChangeInfo> changeInfos) {
        HRBaseServiceHelper publisherHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        HRBaseServiceHelper subscriberHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject publisher = publisherHelper.queryOne("id,number,msgbusinesstype,msgaction",
                new QFilter[]{new QFilter("msgbusinesstype", "=", businessTypeId)});
        // Without a publisher or with an empty change list, nothing is saved and only a log line
        // is written.
        if (publisher == null || changeInfos.isEmpty()) {
            LOGGER.info("StrategyChangeServiceHelper.publishMsg no publisher or no change, businessType:{}", businessTypeId);
            return;
        }
        HashMap<String, Object> content = new HashMap<>(4);
        content.put("businessTypeId", businessTypeId);
        // The list is copied into an ArrayList before the content is serialised.
        content.put("changeInfos", new ArrayList<>(changeInfos));
        DynamicObject msgCenter = msgCenterHelper.generateEmptyDynamicObject();
        Date now = new Date();
        // The message number is the publisher number, a dash and the current time in milliseconds;
        // publisher PUB at 123456 gives "PUB-123456".
        String number = publisher.getString("number") + "-" + now.getTime();
        msgCenter.set("number", number);
        msgCenter.set("name", publisher.getString("number"));
        // The content map is stored as a Base64 string of its serialised form.
        msgCenter.set("msgcontent", SerializationUtils.serializeToBase64(content));
        msgCenter.set("msgpublisher", publisher.getPkValue());
        // The retry count starts at 0, and it is the count a later warning reports.
        msgCenter.set("retrytimes", 0);
        msgCenter.set("createtime", now);
        for (DynamicObject subscriber : subscriberHelper.query("id", new QFilter[]{
                new QFilter("msgpublisher", "=", publisher.getPkValue())})) {
            DynamicObject entry = msgCenter.getDynamicObjectCollection("entryentity").addNew();
            // The sub-number appends the subscriber id to the message number, for example
            // "PUB-123456-42", and it is the value a warning names.
            entry.set("msgsubno", number + "-" + subscriber.getPkValue());
            entry.set("subscriber", subscriber.getPkValue());
            // Every entry starts as waiting ("B"), whether or not delivery later succeeds.
            entry.set("recstatus", "B");
        }
        // The record is saved before delivery so that it exists when retryMsgToBu runs, and saved
        // again afterwards to keep whatever delivery changed on it; with no subscribers it is
        // saved with no entries.
        msgCenterHelper.saveOne(msgCenter);
        MsgCenterServiceHelper.retryMsgToBu(msgCenter, msgCenterHelper, publisherHelper, subscriberHelper, publisher);
        msgCenterHelper.saveOne(msgCenter);
    }

}
