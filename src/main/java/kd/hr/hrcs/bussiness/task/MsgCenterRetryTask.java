/*
 * Periodically re-sends message-center records whose receiver side is still in status B, giving up
 * after three attempts. queryAllRetry streams candidate rows oldest first. checkRetryStrategy
 * filters them by retry count and age. The surviving ids are handed to retryMsgCenter in batches
 * of up to 2000. For each loaded record it attempts the re-push, and updateRetryTimes then bumps
 * the retry counter and raises warnings for entries still in status B.
 */
package kd.hr.hrcs.bussiness.task;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.MsgWarningServiceHelper;

/**
 *
 * 消息中心重发定时任务类
 *
*/
public class MsgCenterRetryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(MsgCenterRetryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any exception from the query or batching is only logged, so the scheduled run always
        // ends normally and the next run starts over from the database.
        try {
            // 查询出所有满足条件的需要重发的消息单据
            queryAllRetry();
        }catch (Exception ex){
            logger.error("MsgCenterRetryTask_execute_error", ex);
        }
    }

    /**
     * 分批查询出需要重试发送的数据id，进行重新推送
     */
    private void queryAllRetry(){
        // Only records with fewer than 3 retries are selected, so once updateRetryTimes has raised
        // retrytimes to 3 a record is never picked up again. Ordering by creation time sends the
        // oldest records first.
        String sql = "select a.fid as id ,a.fretrytimes as retrytimes,a.fcreatetime as  createtime from t_hrcs_msgcenter a left join  t_hrcs_msgcenterentry b on a.fid=b.fid where b.frecstatus='B' and a.fretrytimes<3 order by  a.fcreatetime asc";
        DataSet ds = HRDBUtil.queryDataSet("MsgCenterRetryTask.queryAllRetry", DBRoute.of("hmp"), sql, null);
        List<Long> retryList = Lists.newArrayListWithExpectedSize(2000);
        // When the batch holds 2000 ids, that pass flushes it without reading a row, so the row
        // still pending is read on the next pass and nothing is skipped.
        while (ds.hasNext()){
            if(retryList.size() < 2000){
                Row row = ds.next();
                if(checkRetryStrategy(row.getInteger("retrytimes"),row.getDate("createtime"))){
                    retryList.add(row.getLong("id"));
                }
            }
            else if(retryList.size() == 2000){
                retryMsgCenter(retryList);
                retryList = Lists.newArrayListWithExpectedSize(2000);
            }
        }
        // Sends the final partial batch; an empty result set sends nothing.
        if(retryList.size() > 0){
            retryMsgCenter(retryList);
        }
        ds.close();
    }
    /**
     * 加载对应的消息单据，逐条重新推送，并更新重试次数
     */
    private void retryMsgCenter(List<Long> retrySubList){
        HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        // Loads the whole batch in one call instead of one load per id.
        DynamicObject[] msgCenterArr  = msgCenterHelper.loadDynamicObjectArray(retrySubList.toArray());
        for(DynamicObject dynamicObject : msgCenterArr){
            try {
                logger.info("MsgCenterRetryTask retryMsgs.NUMBER_is{})", dynamicObject.getString("number"));
                MsgCenterServiceHelper.retryMsgToBu(dynamicObject, msgCenterHelper, pubServiceHelper, subServiceHelper, null);
            }
            catch (Exception ex){
                logger.error("{},bizConsumeMessage_retry_error", dynamicObject, ex);
            }finally {
                // Runs in finally, so the counter advances whether the push succeeded or threw.
                updateRetryTimes(msgCenterHelper, dynamicObject);
            }

        }
    }

    /**
     * 更新重试次数，以及推送失败发送告警
     */
    private void updateRetryTimes(HRBaseServiceHelper msgCenterHelper, DynamicObject dynamicObject) {
        try {
            dynamicObject.set("modifytime", new Date());
            // For example, a record at 2 becomes 3 and is then excluded by the query's
            // retrytimes<3 condition.
            dynamicObject.set("retrytimes", dynamicObject.getInt("retrytimes") + 1);
            msgCenterHelper.saveOne(dynamicObject);
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject obj : entryEntity){
                // A warning is raised for every receiver entry of the loaded record whose
                // recstatus reads B, each identified by its msgsubno.
                if("B".equalsIgnoreCase(obj.getString("recstatus"))){
                    MsgWarningServiceHelper.sendMsgWarning(dynamicObject, "rec", obj.getString("msgsubno"));
                }
            }
        } catch (Exception ex) {
            logger.error("{},updateRetryTimes_error", dynamicObject, ex);
        }

    }

    /**
     * 根据重试次数和初始处理时间，决定是否重试
     */
    private boolean checkRetryStrategy(int retryTimes, Date createTime){
        // Waits grow by a factor of 3 per attempt: 60000, 180000 and 540000 in dateDiff's unit for
        // 0, 1 and 2 prior retries. For example, retryTimes 1 with a difference of 120000 returns
        // false, and with 200000 returns true. Any other retry count returns false.
        long phaseTimes = HRDateTimeUtils.dateDiff(createTime,new Date());
        if (retryTimes == 0 && phaseTimes > 1 * 60 * 1000L){
            return true;
        }
        else if (retryTimes == 1 && phaseTimes > 3 * 60 * 1000L){
            return true;
        }
        else if (retryTimes == 2 && phaseTimes > 9 * 60 * 1000L){
            return true;
        }
        return false;
    }
}
