/*
 * Builds permission files from labor-relation archive records in pages of 1000, reporting progress
 * to the scheduler as it goes. execute counts the matching records and fetches each page starting
 * after the last id seen. It passes each page to genPermFiles and sums the per-page counters. The
 * task id is kept under syncPermFilesTaskId in the hrcs app cache while the task runs: setTaskId
 * sets it, and both stop and buildRspResult clear it. The final outcome is pushed as custom data
 * and cached under a key built from the current user id.
 */
package kd.hr.hrcs.bussiness.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;

public class SyncPermFilesTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncPermFilesTask.class);

    @Override
    public void setTaskId(String taskId) {
        super.setTaskId(taskId);

        IHRAppCache appCache = HRAppCache.get("hrcs");
        // Stores the id of the running task so it can be read from the shared hrcs cache.
        appCache.put("syncPermFilesTaskId",taskId);
    }

    @Override
    public void stop() throws KDException {
        super.stop();

        IHRAppCache appCache = HRAppCache.get("hrcs");
        // Clears the stored task id when the task is stopped.
        appCache.put("syncPermFilesTaskId",null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        int updTotalCount = 0;
        int newTotalCount = 0;
        int chkIsNotPassTotalCount = 0;
        int chkUserIdTotalCount = 0;
        int chkEnableTotalCount = 0;
        int chkRelSysUserTotalCount = 0;
        // These defaults stand unless the catch block runs; the finally block reports whichever
        // values hold at that point.
        boolean isSuccess = true;
        String errorInfo = "";
        try {
            String desc = ResManager.loadKDString("运行中...", "SyncPermFilesTask_0", "hrmp-hrcs-business");
            feedbackProgress(0, desc, null);

            // 1.按劳动关系状态统计需同步的档案总数
            List<Long> laborrelStatusIds = (List<Long>) map.get("laborrelStatusIds");
            int totalCount = PermFileSyncServiceHelper.countErmanFilesByTerm(laborrelStatusIds);
            LOGGER.info("SyncPermFilesTask-totalCount:{}",totalCount);
            int reqSeq = 1; // 当前请求序号
            long id = 0; // 查询ERManFile的起始ID
            int top = 1000; // 一次查询ERManFile条数

            // 1.1 计算微请求服务次数
            int microReqCount = totalCount / top;
            if(totalCount % top > 0){
                microReqCount = microReqCount + 1;
            }

            // 1.2 通过循环微请求服务，处理实现数据同步
            // 1.2.1 用于计算当前处理的总劳动关系，以显示进度条使用
            int resedueCount = totalCount;
            long startTime = System.currentTimeMillis();
            while(reqSeq <= microReqCount){

                // 1.2.2 分批查询劳动关系档案
                long reqStartTime = System.currentTimeMillis();
                List<Map<String,Object>> ermanFileMaps = PermFileSyncServiceHelper.listErmanFilesMapByTerm(laborrelStatusIds,id,top);
                // An empty page ends the loop early, and the progress is reported as complete.
                if( null == ermanFileMaps || ermanFileMaps.size() == 0){
                    feedbackProgress(100, desc, null);
                    break; // 查询没有劳动关系数据，则跳出
                }
                long reqEndTime = System.currentTimeMillis();
                LOGGER.info("SyncPermFilesTask-req-api:reqSeq={},reqTime(ms)={}",reqSeq,reqEndTime-reqStartTime);

                // 1.2.3 入库处理
                long handleStartTime = System.currentTimeMillis();
                Map<String,Object> rspMap = PermFileSyncServiceHelper.genPermFiles(ermanFileMaps);
                long handleEndTime = System.currentTimeMillis();
                LOGGER.info("SyncPermFilesTask-handle-api:reqSeq={},handleTime(ms)={}",reqSeq,handleEndTime-handleStartTime);

                // 1.2.4 记录入库处理日志
                recordHandleCountLog(reqSeq,rspMap);

                // 1.2.5 统计相关数据结果
                updTotalCount += (int)rspMap.get("updCount");
                newTotalCount += (int)rspMap.get("newCount");
                chkIsNotPassTotalCount += (int)rspMap.get("chkIsNotPassCount");
                chkUserIdTotalCount += (int)rspMap.get("chkUserIdCount");
                chkEnableTotalCount += (int)rspMap.get("chkEnableCount");
                chkRelSysUserTotalCount += (int)rspMap.get("chkRelSysUserCount");

                // 1.2.6 进度条计算及处理
                if(reqSeq == microReqCount ){
                    // 最后一次微请求，剩余条数为0
                    resedueCount = 0;
                }else{
                    // 非最后一次微请求，剩余条数 = resedueCount - top;
                    resedueCount = resedueCount - top;
                }

                // 1.2.7 判断是否最后一页，是则跳出，否则更新进度条
                if(ermanFileMaps.size() < top){
                    feedbackProgress(100, desc, null);
                    break; // 最后一页，则跳出
                }else{
                    // With totalCount 2500 and a remainder of 1500, this gives
                    // round(1000/2500*100) = 40.
                    int progress = Math.round((float)(totalCount-resedueCount) / (float)totalCount * 100);
                    feedbackProgress(progress, desc, null);
                }

                // 1.2.8 查询起始ID及请求序号自增
                Map<String,Object> lastErmanFileMap = ermanFileMaps.get(ermanFileMaps.size()-1);
                // The next query starts after this id, so paging only advances correctly when each
                // page comes back in ascending id order.
                id = (Long)lastErmanFileMap.get("id");
                reqSeq++;
            }
            LOGGER.info("SyncPermFilesTask-genPermFiles-TotalCount(microReqCount={}):totalCount={},updTotalCount={},newTotalCount={},"
                            +"chkIsNotPassTotalCount={},chkUserIdTotalCount={},chkEnableTotalCount={},chkRelSysUserTotalCount={}",
                    microReqCount,totalCount,updTotalCount,newTotalCount,chkIsNotPassTotalCount,chkUserIdTotalCount,chkEnableTotalCount,
                    chkRelSysUserTotalCount);

            long endTime = System.currentTimeMillis();
            LOGGER.info("SyncPermFilesTask-execute-totalTime(ms):{}",endTime-startTime);
        }catch(Exception exc){
            isSuccess = false;
            errorInfo = getStackTrace(exc);
            LOGGER.error("SyncPermFilesTask-execute-fail-errorInfo：",exc);
            // The return still runs the finally block, so a failure is reported with the counts
            // summed before the exception.
            return;
        }finally {
            // The result is always reported, with errorInfo filled only on failure.
            buildRspResult(appCache,isSuccess,newTotalCount,updTotalCount,errorInfo);
        }
    }

    private void buildRspResult(IHRAppCache appCache,boolean isSuccess,
                                int newCount,int updCount,String errorInfo){
        // Only newCount, updCount, the success flag and errorInfo are reported; the chk* totals
        // appear only in the log.
        HashMap<String, Object> result = new HashMap<>(16);
        if (isSuccess) {
            result.put("success", true);
        } else {
            result.put("success", false);
        }
        result.put("newCount", newCount);
        result.put("updCount", updCount);
        result.put("errorInfo", errorInfo);
        feedbackCustomdata(result);
        // The result is cached per current user id, and the shared task id is then cleared, so the
        // finished task is no longer recorded as running.
        appCache.put("syncPermFilesTask"+ RequestContext.get().getCurrUserId(),result);
        appCache.put("syncPermFilesTaskId",null);
    }

    /**
     * 记录genPermFiles 单次处理数量日志
     * @param reqSeq : 当前请求序号
     * @param rspMap : 响应结果
     */
    private void recordHandleCountLog(int reqSeq,Map<String,Object> rspMap){
        int updCount = (int)rspMap.get("updCount");
        int newCount = (int)rspMap.get("newCount");
        int chkIsNotPassCount = (int)rspMap.get("chkIsNotPassCount");
        int chkUserIdCount = (int)rspMap.get("chkUserIdCount");
        int chkEnableCount = (int)rspMap.get("chkEnableCount");
        int chkRelSysUserCount = (int)rspMap.get("chkRelSysUserCount");
        LOGGER.info("SyncPermFilesTask-genPermFiles-Count(reqSeq={}):updCount={},newCount={},chkIsNotPassCount={},"
                        +"chkUserIdCount={},chkEnableCount={},chkRelSysUserCount={}",
                reqSeq,updCount,newCount,chkIsNotPassCount,chkUserIdCount,chkEnableCount,
                chkRelSysUserCount);
    }

    public static String getStackTrace(final Exception e) {
        // Renders the full stack trace of the exception into a string, so it can travel in
        // errorInfo.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
