/*
 * Warnings of the message center: one hrcs_msgwarning record each time a side of a message
 * (for example "rec", a subscriber) still fails, naming the message and the subscriber.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgWarningServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MsgWarningServiceHelper.class);

    /**
     * 发送消息告警
     *
     * @param msgCenter 消息单据
     * @param warnType  告警方：rec-订阅方
     * @param msgSubNo  订阅方消息子号
     */
    public static void sendMsgWarning(DynamicObject msgCenter, String warnType, String msgSubNo) {
        HRBaseServiceHelper warningHelper = new HRBaseServiceHelper("hrcs_msgwarning");
        DynamicObject warning = warningHelper.generateEmptyDynamicObject();
        warning.set("msgcenter", msgCenter.getPkValue());
        warning.set("number", msgCenter.get("number"));
        warning.set("warntype", warnType);
        warning.set("msgsubno", msgSubNo);
        warning.set("retrytimes", msgCenter.getInt("retrytimes"));
        warning.set("createtime", new Date());
        warning.set("content", ResManager.loadKDString("消息%s的订阅方%s消费失败，已重试%s次。", "MsgWarningServiceHelper_0",
                "hrmp-hrcs-business", msgCenter.getString("number"), msgSubNo, msgCenter.getInt("retrytimes")));
        warningHelper.saveOne(warning);
        LOGGER.info("MsgWarningServiceHelper-sendMsgWarning msgNumber:{},msgSubNo:{}", msgCenter.getString("number"), msgSubNo);
    }
}
