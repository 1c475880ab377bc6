/*
 * Handles one dynamic-permission message from start to finish. It optionally waits 10 seconds,
 * decodes the Base64 message content to get the change record id, and then resolves the assign
 * data source, the change info, the scene, the cancel data source, the bill, the affected persons
 * and the matching schemes, storing each in a shared DynaPermConsumeContext. If any required piece
 * is missing it ends early with a failure result. Otherwise it runs the steps in a fixed order:
 * rule parameters, cancel calculation and execution, assign calculation, role data ranges,
 * assignment, saving relations, and finally saving the apply record. Every path writes a trace
 * through DynaPermDealTraceService, and the finally block always reports success or failure back
 * through PermFileSyncServiceHelper.rspConsumerMsg.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScene;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 动态权限消息处理消费者 <br/>
 * 处理逻辑的入口类 <br/>
 * 1.系统属性 isDynaPermConsumeDelay 为 true（默认）时，代码会先等待 10000 毫秒后再执行处理逻辑 <br/>
 * 2.该属性不为 true 时，代码会立即执行处理逻辑 <br/>
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPermMsgConsumer {

    /**
     * Shared by the progress, early-exit and error logging of handleMsg.
     */
    private static final Log LOGGER = LogFactory.getLog(DynaPermMsgConsumer.class);

    /**
     * 处理一条动态权限消息，处理结束后反馈处理状态
     *
     * @param msgDyna 消息对象
     * @return 前置校验失败时返回失败结果，否则返回 null
     */
    public HRMServiceResult handleMsg(DynamicObject msgDyna) {
        // Logged before anything else so that even messages which fail at once leave an entry.
        LOGGER.info("DynaPermMsgConsumer entry,msgNumber:{},msgName:{} ", msgDyna.get("number"), msgDyna.getString("name"));
        // 处理是否成功的标记，用于反馈MQ处理结果状态
        boolean successFlag = true;
        // Created up front so the catch block and early exits always have a context to write a
        // trace from; it is replaced by the one from buildConsumeContextByMsg once the message is
        // decoded.
        DynaPermConsumeContext context = new DynaPermConsumeContext();
        // Captured before the optional sleep, so the recorded start time includes the 10 second
        // delay.
        Date dealStartTime = new Date();
        // Stays empty only on the success path; the finally block appends any non-empty value to
        // the failure message it reports.
        String errorMsg = "";
        try {
            //延迟处理
            String isDynaPermDelayConsume = System.getProperty("isDynaPermConsumeDelay", "true");
            // The delay runs when the property is unset (the default is "true") or set exactly to
            // "true"; any other value, such as "false", skips it.
            if (HRStringUtils.equals(isDynaPermDelayConsume, "true")) {
                long delayMills = 10000;
                LOGGER.info("DynaPermMsgConsumer handleMsg delayMills:{}", delayMills);
                // An interruption during the sleep is caught below and handled as a processing
                // failure.
                Thread.sleep(delayMills);
            }
            String contentBase64 = msgDyna.getString("msgcontent");
            // Unchecked cast: the content must deserialize to a Map whose recordId is a Long,
            // otherwise a ClassCastException sends the message down the exception path.
            Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);
            //通知变动信息记录ID
            Long recordId = (Long) msgContent.get("recordId");
            //构建消息上下文
            context = DynaPermMsgService.buildConsumeContextByMsg(msgDyna);
            // Set only after the context has been rebuilt, because values set on the initial
            // placeholder would be lost.
            context.setDealStartTime(dealStartTime);//处理起始时间
            context.setRecordId(recordId);//记录ID
            //获取分配数据源信息
            DynamicObject assignDsDyn = DynaPermMsgService.queryAssignDynaObjectByPublisherId(context.getPublisherId());
            //获取变动信息API ID 用于动态获取变动信息
            Long chgInfoApiId = assignDsDyn.getLong("chginfoapi.id");
            //通过变动信息ID获取异动信息
            Map<String, Object> chgInfoMap = DynaPermCommonService.getChgInfoMapByRecordIdAndApiId(recordId, chgInfoApiId);
            // Without change info nothing further can be resolved, so processing ends here.
            if (MapUtils.isEmpty(chgInfoMap)) {
                //变动信息不存在，处理失败，直接结束
                errorMsg = "DynaPermMsgConsumer result:false,getChgInfoByRecordId return null" + ",dynaperm_consumer_exit.recordId:" + recordId;
                // Status "2" is always paired with an error text and status "1" with "success", so
                // the trace shows which branch ended the run.
                context.setDealStatusAndResult("2", errorMsg);
                DynaPermDealTraceService.writeDealTraceLog(context);
                successFlag = false;
                // Returning inside the try still runs the finally block, which reports the failure
                // to the queue with errorMsg appended.
                return HRMServiceResult.fail(errorMsg);
            }
            ChgInfoResult chgInfoResult = DynaPermCommonService.chgInfoMap2Result(chgInfoMap);
            context.setChgInfoResult(chgInfoResult);
            // Looked up from the publisher id, the same key used for the assign data source.
            DynaScene scene = DynaPermMsgService.getSceneByPublisherId(context.getPublisherId());
            if (Objects.isNull(scene)) {
                //发布方没有配置动态权限场景，处理失败，直接结束
                errorMsg = "DynaPermMsgConsumer result:false,scene is empty,dynaperm_consumer_exit";
                LOGGER.info(errorMsg);
                context.setDealStatusAndResult("2", errorMsg);
                DynaPermDealTraceService.writeDealTraceLog(context);
                successFlag = false;
                return HRMServiceResult.fail(errorMsg);
            }
            context.setScene(scene);
            //变动信息的数据源封装为对象
            DynaDs assignDs = DynaPermMsgService.dynaObject2DataSourceBean(assignDsDyn, chgInfoResult.getBillSource());
            if (assignDs == null) {//数据源对象为空
                errorMsg = "DynaPermMsgConsumer result:false,assignDs is empty,dynaperm_consumer_exit";
                LOGGER.info(errorMsg);
                context.setDealStatusAndResult("2", errorMsg);
                DynaPermDealTraceService.writeDealTraceLog(context);
                successFlag = false;
                return HRMServiceResult.fail(errorMsg);
            }
            context.setAssignDyna(assignDsDyn);
            context.setAssignDs(assignDs);
            //取消数据源信息
            DynamicObject cancelDsDyn = DynaPermMsgService.queryCancelDynaObject();
            // Uses the same bill source as the assign side.
            DynaDs cancelDs = DynaPermMsgService.dynaObject2DataSourceBean(cancelDsDyn, chgInfoResult.getBillSource());
            context.setCancelDyna(cancelDsDyn);
            context.setCancelDs(cancelDs);
            DynamicObject billDyna = null;
            // The bill is loaded only when the change info names a bill entity; otherwise billDyna
            // stays null and is passed as null to calDsPersonList.
            if (HRStringUtils.isNotEmpty(chgInfoResult.getBillSource())) {
                HRBaseServiceHelper billHelper = new HRBaseServiceHelper(chgInfoResult.getBillSource());
                billDyna = billHelper.queryOne(chgInfoResult.getBillId());
                context.setBillDyna(billDyna);
            }
            //获取分配范围数据集的list
            List<DynaDsPerson> dsPersonList = DynaPermMsgService.calDsPersonList(assignDs, chgInfoResult, billDyna);
            context.setDsPersonList(dsPersonList);
            // An empty person list leaves nothing to grant or revoke, so the run ends as a
            // failure.
            if (CollectionUtils.isEmpty(dsPersonList)) {// 数据集为空，直接结束处理
                errorMsg = "DynaPermMsgConsumer result:false,dsPersonList is empty,maybe system userId is not exist." + "dynaperm_consumer_exit";
                LOGGER.info(errorMsg);
                context.setDealStatusAndResult("2", errorMsg);
                DynaPermDealTraceService.writeDealTraceLog(context);
                successFlag = false;
                return HRMServiceResult.fail(errorMsg);
            }

            //根据场景ID、数据源、单据对象查询方案
            List<DynaScheme> schemeList = DynaSchemeService.getDynaSchemeByScene(scene.getId(), assignDs, chgInfoResult.getBillSource());
            context.setSchemeList(schemeList);
            // Schemes are selected by scene id, assign data source and bill source; none means no
            // permission changes apply.
            if (CollectionUtils.isEmpty(schemeList)) {
                errorMsg = "DynaPermMsgConsumer result:false,schemeList is empty" + ",dynaperm_consumer_exit";
                LOGGER.info(errorMsg);
                context.setDealStatusAndResult("2", errorMsg);
                DynaPermDealTraceService.writeDealTraceLog(context);
                successFlag = false;
                return HRMServiceResult.fail(errorMsg);

            }
            LOGGER.info("DynaPermMsgConsumer getDynaSchemeByScene result schemeList:{}", DynaPermLogService.getSchemeSimpleInfo(schemeList));
            //创建申请批次对象
            ApplyRecord applyRecord = new ApplyRecord();
            applyRecord.setSceneId(scene.getId());
            applyRecord.setMessageId(context.getMsgId());
            applyRecord.setMsgPublisher(context.getPublisherId());
            context.setApplyRecord(applyRecord);
            //处理方案规则参数信息，供后续逻辑使用
            DynaSchemeMatchService.setAllRuleParamsToContext(context);
            //计算方案应取消的角色
            DynaSchemeService.calSchemeNeedCancelRelat(context, schemeList, dsPersonList, cancelDs);
            //执行取消动作
            DynaSchemeService.doCancelRelats(schemeList, applyRecord);
            //计算方案应分配的权限档案
            DynaSchemeService.calSchemeNeedAssignPermFiles(context, schemeList, dsPersonList);
            //填充权限角色的数据范围列表
            DynaSchemeRoleService.fillSchemeRoleDataRange(schemeList);
            //执行分配逻辑
            DynaRoleAssignService.assignSchemeRole(context, schemeList, applyRecord);
            //保存关联关系
            DynaRoleAssignService.doSaveRelatsToDb(schemeList);
            //保存申请批次
            DynaApplyRecordService.saveApplyRecord(applyRecord);
            // Reached only after every step has completed and been saved.
            LOGGER.info("DynaPermMsgConsumer result:true," + "personSize:{},dsPersonList:{}", dsPersonList.size(), dsPersonList);
            LOGGER.info("DynaPermMsgConsumer result:true,schemeList size:{}", schemeList.size());
            DynaPermLogService.writeSchemeListLog(LOGGER, schemeList);
            LOGGER.info("DynaPermMsgConsumer result:true,applyRecord:{}", applyRecord);
            //记录本次处理的跟踪信息，用于日志跟踪和效率分析
            context.setDealStatusAndResult("1", "success");
            DynaPermDealTraceService.writeDealTraceLog(context);
            // Success returns null; only the early exits return a fail result.
            return null;
        } catch (Exception ex) {
            // Any exception from the steps above ends up here, so a run can stop partway after
            // some earlier steps have already taken effect.
            successFlag = false;
            errorMsg = "DynaPermMsgConsumer result:false,happen_exception:" + ex.getMessage();
            context.setDealStatusAndResult("2", errorMsg);
            // The trace write swallows its own errors, so the logging and return below still run.
            DynaPermDealTraceService.writeDealTraceLog(context);
            LOGGER.error(errorMsg, ex);
            // The exception path also returns null, so the caller cannot tell it from success by
            // the return value; the failure is visible only through the queue response and the
            // trace.
            return null;
        } finally {
            //反馈消息处理状态到MQ
            try {//多语预先提取
                // Both texts are loaded up front because which one is used is decided inside
                // rspConsumerMsg from successFlag.
                String successMsg = ResManager.loadKDString("动态权限处理完成", "DynaPermMsgConsumer_0", "hrmp-hrcs-business");
                String failMsg = ResManager.loadKDString("动态权限处理失败", "DynaPermMsgConsumer_1", "hrmp-hrcs-business");
                // Example: an empty scheme list sends the localized failure text followed by a
                // colon and the scheme-list error message.
                if (HRStringUtils.isNotEmpty(errorMsg)) {
                    failMsg = failMsg + ":" + errorMsg;
                }
                // successFlag is false for every early exit and for the exception path, and true
                // only when processing reached the end.
                PermFileSyncServiceHelper.rspConsumerMsg(msgDyna, successFlag, successMsg, failMsg);
            } catch (Exception exc) {
                // A failed response is only logged and does not change what handleMsg returns.
                LOGGER.error("DynaPermMsgConsumer-rsp-consumer-fail.", exc);
            }
        }
    }

}
