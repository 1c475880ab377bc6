/*
 * Records how one dynamic-permission message was processed by saving a single record of the
 * hrcs_dynamsgdealtrace entity built from a DynaPermConsumeContext. Header fields come straight
 * from the context. Each DynaScheme adds one row to the scheme entry, and each of that scheme's
 * rule-parameter calculation results adds a row to a second, flat entry whose multi-value field
 * gets one sub-row per rule parameter id. Lists and result objects are stored as text through
 * DynaPermCommonService.objectToString, and any failure is logged and swallowed so that writing
 * the trace never interrupts the caller.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamCalResult;

/**
 * 动态权限处理过程追踪日志服务
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPermDealTraceService {

    /**
     * Used only to report a failed trace write.
     */
    private static final Log LOGGER = LogFactory.getLog(DynaPermDealTraceService.class);

    /**
     * 写入一条消息处理的跟踪日志
     *
     * @param context 消息处理上下文
     */
    public static void writeDealTraceLog(DynaPermConsumeContext context) {
        // The whole build-and-save sits in one try because the consumer calls this on every path,
        // including from its own catch block, and a trace failure must not escape from there.
        try {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(
                    "hrcs_dynamsgdealtrace");
            // The record exists only in memory until saveOne at the end, so any exception before
            // that discards the whole trace and nothing partial is stored.
            DynamicObject msgDealTraceDyna = helper.generateEmptyDynamicObject();
            msgDealTraceDyna.set("traceid", context.getTraceId());
            msgDealTraceDyna.set("message", context.getMsgId());
            // Scene, assign data source and cancel data source are only set on the context once
            // the consumer gets that far, so an early exit leaves them null; only their ids are
            // stored, and skipping nulls avoids a NullPointerException that would abort the trace.
            if (!Objects.isNull(context.getScene())) {
                msgDealTraceDyna.set("scene", context.getScene().getId());
            }
            if (!Objects.isNull(context.getAssignDs())) {
                msgDealTraceDyna.set("assignds", context.getAssignDs().getId());
            }
            if (!Objects.isNull(context.getCancelDs())) {
                msgDealTraceDyna.set("cancelds", context.getCancelDs().getId());
            }
            // These values can still be unset when the consumer stopped early, and they are passed
            // to objectToString as they are.
            msgDealTraceDyna.set("dynadsperson",
                    DynaPermCommonService.objectToString(context.getDsPersonList()));
            msgDealTraceDyna.set("chginforesult",
                    DynaPermCommonService.objectToString(context.getChgInfoResult()));
            msgDealTraceDyna.set("dealstarttime", context.getDealStartTime());
            msgDealTraceDyna.set("dealstatus", context.getDealStatus());
            msgDealTraceDyna.set("dealresult", context.getDealResult());
            // Rows in ruleparamcalentry are not nested under scheme rows; they are appended across
            // all schemes and point back to their scheme only through calparam_scheme.
            DynamicObjectCollection schemeEntryCollection = msgDealTraceDyna.getDynamicObjectCollection("schemeentry");
            DynamicObjectCollection calResultEntryCollection = msgDealTraceDyna.getDynamicObjectCollection("ruleparamcalentry");
            List<DynaScheme> schemeList = context.getSchemeList();
            // A null scheme list is treated as empty so that traces from early exits are still
            // saved, just with no entry rows.
            schemeList = Objects.isNull(schemeList) ? Lists.newArrayList() : schemeList;
            //SchemeEntry
            for (DynaScheme scheme : schemeList) {
                DynamicObject row = schemeEntryCollection.addNew();
                row.set("scheme", scheme.getId());
                // Only the length of the condition text is stored, not the condition itself.
                row.set("conditionsize", scheme.getCondition().length());
                // The assign_* and cancel_* columns capture the intermediate results of the assign
                // and cancel calculations for this scheme.
                row.set("assign_person", DynaPermCommonService.objectToString(scheme.getAssignPersonInfos()));
                row.set("assign_ruleparamval", DynaPermCommonService.objectToString(scheme.getAssignMatchRuleParamVal()));
                row.set("assign_matchresult", DynaPermCommonService.objectToString(scheme.getAssignMatchRuleResult()));
                row.set("assign_dealedperson", DynaPermCommonService.objectToString(scheme.getAssignDealedPersonInfos()));
                row.set("assign_matchedperson", DynaPermCommonService.objectToString(scheme.getMatchedAssignPersonInfos()));
                row.set("assign_permfile", DynaPermCommonService.objectToString(scheme.getNeedAssignPermFiles()));
                row.set("cancel_person", DynaPermCommonService.objectToString(scheme.getCancelPersonInfos()));
                row.set("cancel_ruleparamval", DynaPermCommonService.objectToString(scheme.getCancelMatchRuleParamVal()));
                row.set("cancel_matchresult", DynaPermCommonService.objectToString(scheme.getCancelMatchRuleResult()));
                row.set("cancel_dealedperson", DynaPermCommonService.objectToString(scheme.getCancelDealedPersonInfos()));
                row.set("cancel_nomatcheduser", DynaPermCommonService.objectToString(scheme.getNoMatchedUserIds()));
                row.set("cancel_relats", DynaPermCommonService.objectToString(scheme.getNeedCancelRelats()));
                // Example: two schemes with 3 and 1 calculation results produce 2 scheme rows and
                // 4 ruleparamcalentry rows.
                for (RuleParamCalResult calResult : scheme.getRuleParamCalResults()) {
                    DynamicObject calResultDyna = calResultEntryCollection.addNew();
                    calResultDyna.set("calparam_scheme", calResult.getSchemeId());
                    DynamicObjectCollection ruleParamColl = calResultDyna.getDynamicObjectCollection("multiruleparam");
                    // Sub-rows of the multi-value field are created with the collection's own
                    // element type, and each one carries only the referenced id in fbasedataid.
                    DynamicObjectType ruleParamType = ruleParamColl.getDynamicObjectType();
                    for (Long ruleParamId : calResult.getRuleParamIds()) {
                        DynamicObject ruleParamDyna = new DynamicObject(ruleParamType);
                        ruleParamDyna.set("fbasedataid", ruleParamId);
                        ruleParamColl.add(ruleParamDyna);
                    }
                    calResultDyna.set("calmode", calResult.getCalMode());
                    calResultDyna.set("appnumber", calResult.getAppNumber());
                    calResultDyna.set("mserviceclass", calResult.getMserviceClass());
                    calResultDyna.set("mservicemethod", calResult.getMserviceMethod());
                    calResultDyna.set("apiinparam", calResult.getApiInParam());
                    calResultDyna.set("apiresult", calResult.getApiResult());
                    calResultDyna.set("ruleparamval", calResult.getRuleParamVal());
                }
            }
            // Single save for the header and both entries together.
            helper.saveOne(msgDealTraceDyna);
        } catch (Exception ex) {
            // The error is only logged, and the caller carries on as if the trace had been
            // written.
            LOGGER.error("DynaPermMsgConsumer writeDealTraceLog error. ", ex);
        }
    }
}
