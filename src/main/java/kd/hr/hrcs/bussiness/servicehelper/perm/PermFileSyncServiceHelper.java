/*
 * Keeps user permission files (hrcs_userpermfile, one per system user and organization) in step
 * with personnel files, either one change message at a time or in batches. consumerSaveMsg
 * resolves a message's change record to a personnel file through the hpfs and hspm services, maps
 * its person to a system user through hrpi, creates or re-enables that user's permission file for
 * the file's organization, and always reports the outcome back to the message center. The
 * genPermFiles overloads do the same for many personnel files at once: they load existing
 * permission files in one query, save updates and new records in two bulk saves, and return a map
 * of counters. The remaining public methods count and page personnel files and list labor relation
 * types for the batch callers.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.util.CalculateUtil;

/**
 * @Description 授权档案自动开通工具类
 */
public class PermFileSyncServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(PermFileSyncServiceHelper.class);

    /**
     * Value of permfileenable on a disabled permission file; a file holding it is switched to
     * PERFILE_STATUS_ENABLE rather than created again.
     */
    private static final String PERFILE_STATUS_DISABLE ="0";

    /**
     * Value written to permfileenable on every permission file this class creates or re-enables.
     */
    private static final String PERFILE_STATUS_ENABLE ="1";

    /**
     * Only personnel files whose businessstatus equals this value are synchronized, in both the
     * single-message and the batch paths.
     */
    private static final String BUSINESS_STATUS_ENABLE ="1";

    /**
     * 消费人员变更消息，同步授权档案（单个消费）
     */
    @ExcludeFromJacocoGeneratedReport
    public static HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {

        // 消息内容
        String contentBase64 = tplDy.getString("msgcontent");
        // The message payload is a Base64-serialized map, and only its recordId entry is used, to
        // look up the change record.
        Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);
        LOGGER.info("PermFileSyncServiceHelper-msgInfo:msgNumber:{},msgName:{},recordId:{}", tplDy.get("number"), null == tplDy.get("name") ? "" : tplDy.get("name").toString(), msgContent.get("recordId"));

        // successFlag decides what rspConsumerMsg reports in the finally block, so early returns
        // that leave it true are reported as success; for example, a file whose businessstatus is
        // not 1 is skipped yet reported as synchronized.
        boolean successFlag = true;
        try {

            // 延迟消费变更信息
            String isDynaPermDelayConsume = System.getProperty("isDynaPermConsumeDelay", "true");
            // The delay is on unless the isDynaPermConsumeDelay system property is set to
            // something other than true; it sleeps 10000 ms (10 seconds) on the consuming thread
            // before the change record is read.
            if (HRStringUtils.equals(isDynaPermDelayConsume, "true")) {
                long delayMills = 10000;
                LOGGER.info("PermFileSyncServiceHelper consumerSaveMsg delayMills:{}", delayMills);
                Thread.sleep(delayMills);
            }

            // 根据消息中的recordId查询变更信息：IHPFSPersonChgService.getChgInfoByRecordId
            Map<String, Object> fourDataMap = getChgInfoByRecordId(msgContent.get("recordId"));
            // An empty map from getChgInfoByRecordId covers both a failed remote call and a record
            // without change data, so neither is treated as an error.
            if (CollectionUtils.isEmpty(fourDataMap)) {//如果变更数据为空，直接返回
                successFlag = true;
                LOGGER.info("PermFileSyncServiceHelper-consumer-msg:req-fourData-finished-recordId={}", msgContent.get("recordId"));
                return HRMServiceResult.success();
            }

            // 通过变更数据查询人事档案
            DynamicObject[] erManFiles = getErmanFiles(fourDataMap);

            // 判断人事档案是否为空
            if (null == erManFiles || erManFiles.length == 0) {
                // No personnel file for the change counts as a failure, so the message center is
                // told the sync failed.
                successFlag = false;
                LOGGER.info("PermFileSyncServiceHelper-erManFiles-count-is-null.");
                return HRMServiceResult.fail("consumer-msg-fail:req-getErManFiles-error.");
            } else {
                LOGGER.info("PermFileSyncServiceHelper-count:{}", erManFiles.length);
                // Only the first returned personnel file is synchronized; any further files are
                // ignored.
                DynamicObject erManFile = erManFiles[0];

                // 只同步业务状态为启用状态的人事档案
                if (!BUSINESS_STATUS_ENABLE.equals(erManFile.getString("businessstatus"))) {
                    LOGGER.info("PermFileSyncServiceHelper-erManFiles-status-is:{}", erManFile.getString("businessstatus"));
                    return HRMServiceResult.success();
                }

                // 校验档案类型是否需要同步
                boolean isNeedSync = chkFileType(erManFile);
                if (!isNeedSync) {
                    LOGGER.info("PermFileSyncServiceHelper-erManFiles-chkFileType-result:false");
                    return HRMServiceResult.success();
                }

                // 查询获取关联的系统用户
                DynamicObject person = erManFile.getDynamicObject("person");
                // person is read only after chkFileType has confirmed it is set, and its primary
                // key is cast to Long for the hrpi lookup.
                Object sysUserId = getSysUserId((Long) person.getPkValue());
                LOGGER.info("PermFileSyncServiceHelper-sysUserId:{}", sysUserId);

                // A person without a linked system user ends here with success, since there is no
                // user to own a permission file.
                if (null != sysUserId) {
                    // 校验用户授权档案
                    syncUserPermFile(erManFile, sysUserId, tplDy);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, is logged and turns the callback into
            // a failure report; the method still falls through to the final success return.
            successFlag = false;
            LOGGER.error("PermFileSyncServiceHelper-consumer-msg-fail.", e);
        } finally {
            // 回调消息中心
            try {
                // The callback runs in finally so every consumed message gets a status update, and
                // its own errors are caught so they cannot replace the return value or an earlier
                // exception.
                String successMsg = ResManager.loadKDString("权限档案同步成功。", "PermFileSyncServiceHelper_0", "hrmp-hrcs-business");
                String failMsg = ResManager.loadKDString("同步权限档案失败。", "PermFileSyncServiceHelper_1", "hrmp-hrcs-business");
                rspConsumerMsg(tplDy, successFlag, successMsg, failMsg);
            } catch (Exception e) {
                LOGGER.error("PermFileSyncServiceHelper-rsp-consumer-msg-fail.", e);
            }
        }

        LOGGER.info("PermFileSyncServiceHelper-consumer-msg-finished:msgNumber={}", tplDy.get("number"));
        return HRMServiceResult.success();
    }

    /**
     * 通过任职经历id获取人事档案
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getErmanFiles(Map<String, Object> fourDataMap) {

        // 获取关联的任职数据
        Map<String, Object> depemp = (Map<String, Object>) fourDataMap.get("hrpi_depemp");
        // hrpi_depemp is the employment-record entry of the change data; without it no personnel
        // file can be found and an empty array is returned, which consumerSaveMsg treats as
        // failure.
        if (null == depemp) {
            return new DynamicObject[0];
        }

        // 组织入参
        List<Long> depEmpIds = new ArrayList<>(depemp.size());
        // The list holds at most one id, the boid of that entry; an empty entry still reaches the
        // remote call, with an empty list.
        if (!CollectionUtils.isEmpty(depemp)) {
            Long depEmpId = (Long) depemp.get("boid");
            depEmpIds.add(depEmpId);
        }
        LOGGER.info("EventPermService-getErmanFileByDepempId-depEmpIds={}", depEmpIds);

        // 远程调用人事档案获取档案信息
        return (DynamicObject[]) HRMServiceHelper.invokeHRService(
                "hspm",
                "IHSPMService",
                "getErmanFileByDepempId",
                new Object[]{depEmpIds});
    }

    /**
     * 校验用户授权档案
     */
    @ExcludeFromJacocoGeneratedReport
    public static void syncUserPermFile(DynamicObject erManFile, Object sysUserId, DynamicObject tplDy) {

        // 查询消息动作，获取动作名称
        HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hbss_action");
        // The message's action record supplies the name inserted into the description of a created
        // or re-enabled permission file.
        DynamicObject msgAction = actionHelper.queryOne(tplDy.get("msgaction"));

        // 开始同步授权档案，有-更新启用状态，无-创建新档案
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Permission files are unique per user and organization, so both keys form the lookup
        // filter.
        DynamicObject org = (DynamicObject) erManFile.get("org");
        QFilter[] personBuFilter = new QFilter[]{
                new QFilter("user", "=", sysUserId),
                new QFilter("org", "=", org.getPkValue())};
        boolean existsPermFile = helper.isExists(personBuFilter);
        // An existing file is only touched when disabled; an enabled one is left as is, so
        // repeated messages do not rewrite it.
        if (existsPermFile) {
            DynamicObject userPermFile = helper.queryOne("permfileenable,description", personBuFilter);
            if (PERFILE_STATUS_DISABLE.equals(userPermFile.getString("permfileenable"))) {
                userPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
                userPermFile.set("description", ResManager.loadKDString("由人员的%s自动生效", "PermFileSyncServiceHelper_4", "hrmp-hrcs-business", msgAction.get("name").toString()));
                helper.updateOne(userPermFile);
            }
        } else {
            // A new file gets the user's display name from bos_user and is enabled straight away.
            DynamicObject newPermFile = helper.generateEmptyDynamicObject();
            newPermFile.set("user", sysUserId);
            newPermFile.set("org", org.getPkValue());
            newPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);

            HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");
            DynamicObject user = bosUserHelper.queryOne("name", sysUserId);
            newPermFile.set("username", user.get("name"));
            newPermFile.set("description", ResManager.loadKDString("由人员的%s自动创建", "PermFileSyncServiceHelper_5", "hrmp-hrcs-business", msgAction.get("name").toString()));
            helper.saveOne(newPermFile);
        }
    }

    /**
     * 根据人员id获取系统用户id
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getSysUserId(Long personId) {
        // The hrpi service takes a map from "person" to a list of person ids and answers with a
        // map whose data entry is keyed by person id, each value holding the system user under
        // "user".
        List<Long> pIds = new ArrayList<>(1);
        pIds.add(personId);
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", pIds);
        LOGGER.info("getSysUserId invoke IHRPIPersonService.getUserIdByPersonInfo,param:{}", idMaps);
        Map<String, Object> sysUserInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        LOGGER.info("getSysUserId invoke IHRPIPersonService.getUserIdByPersonInfo,result:{}", sysUserInfos);
        Map<Long, Map<String, Object>> sysUserInfoMaps = (Map<Long, Map<String, Object>>) sysUserInfos.get("data");

        // A missing data entry yields null, which consumerSaveMsg reads as no linked user.
        if (null != sysUserInfoMaps) {
            Map<String, Object> sysUserInfoMap = sysUserInfoMaps.get(personId);
            return sysUserInfoMap.get("user");
        }
        return null;
    }


    /**
     * 校验档案类型是否需要同步
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean chkFileType(DynamicObject erManFile) {
        // Both person and filetype must be set; consumerSaveMsg relies on this check before it
        // dereferences person.
        boolean isNeedSync = true;
        if (null == erManFile.get("person") || null == erManFile.getDynamicObject("filetype")) {
            LOGGER.info("PermFileSyncServiceHelper-erManFiles-chkFileType-result:false, reason:person or filetype is null");
            isNeedSync = false;
        }
        return isNeedSync;
    }

    /**
     * 某些类型消息查询关联变更数据
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Object> getChgInfoByRecordId(Object recordId) {
        // The hpfs response carries success, errorMsg and data; data holds billId, billSource,
        // billNo and a nested data list whose first element is the change data map.
        Map<String, Object> res = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs",
                "IHPFSPersonChgService",
                "getChgInfoByRecordId",
                new Object[]{recordId});
        LOGGER.info("PermFileSyncServiceHelper.getChgInfoByRecordId recordId:{},result:{}", recordId, res);
        boolean reqResult = (boolean) res.get("success");
        Map<String, Object> fourDataMap = new HashMap<>(4);
        if (reqResult) {
            Map<String, Object> data = (Map<String, Object>) res.get("data");
            ArrayList<Map<String, Object>> fourData = (ArrayList<Map<String, Object>>) data.get("data");

            // Only the first change map is used, and the bill fields are copied into it so callers
            // get one flat map; for example, data {billId:5, data:[{hrpi_depemp:{...}}]} becomes
            // {hrpi_depemp:{...}, billId:5, billSource:..., billNo:...}.
            if (!CollectionUtils.isEmpty(fourData) && !CollectionUtils.isEmpty(fourData.get(0))) {
                fourDataMap = fourData.get(0);
                fourDataMap.put("billId", data.get("billId"));
                fourDataMap.put("billSource", data.get("billSource"));
                fourDataMap.put("billNo", data.get("billNo"));
            }

        } else {
            // A failed call only logs errorMsg and leaves the returned map empty.
            LOGGER.info("PermFileSyncServiceHelper-fourData-error:{}", res.get("errorMsg"));
        }

        return fourDataMap;
    }

    /**
     * Counts personnel files matching both the labor relation type class list and the status class
     * list through the hspm service.
     */
    @Deprecated
    public static int getErmanFilesCount(List<Long> labreltypeclsList, List<Long> labrelstatusclsList){
        return (int) HRMServiceHelper.invokeHRService(
                "hspm",
                "IHSPMService",
                "countErmanFilesByTypeclsAndStatuscls",
                new Object[]{labreltypeclsList, labrelstatusclsList});
    }

    /**
     * Loads personnel files matching the type and status class lists, passing id and top through
     * with a fixed property list that covers the fields the DynamicObject-based genPermFiles
     * reads.
     */
    @Deprecated
    public static DynamicObject[] getErmanFiles(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, long id, int top) {
        return (DynamicObject[]) HRMServiceHelper.invokeHRService(
                "hspm",
                "IHSPMService",
                "listErmanFilesByTypeclsAndStatuscls",
                new Object[]{labreltypeclsList, labrelstatusclsList,"person,org,name,filetype,businessstatus,empentrel.laborreltype,empentrel.laborrelstatus",id,top});
    }

    /**
     * Counts personnel files whose employment relation has one of the given labor relation
     * statuses; the id entry is fixed at 0 here, while listErmanFilesMapByTerm passes the caller's
     * id.
     */
    public static int countErmanFilesByTerm(List<Long> laborrelStatusIds) {
        Map<String, Object> queryParam = Maps.newHashMapWithExpectedSize(2);
        queryParam.put("id", 0L);
        queryParam.put("empentrel.laborrelstatus", laborrelStatusIds);
        return (int) HRMServiceHelper.invokeHRService(
                "hspm",
                "IHSPMService",
                "countErmanFilesByTerm",
                new Object[]{queryParam});
    }

    /**
     * Fetches personnel files as maps for the given statuses, passing id and top through to the
     * service; the property list includes person, org, name and businessstatus, which the
     * map-based genPermFiles and chkData read.
     */
    public static List<Map<String, Object>> listErmanFilesMapByTerm(List<Long> laborrelStatusIds, long id, int top) {
        Map<String, Object> queryParam = Maps.newHashMapWithExpectedSize(4);
        queryParam.put("id", id);
        queryParam.put("top", top);
        queryParam.put("empentrel.laborrelstatus", laborrelStatusIds);
        queryParam.put("properties","person,org,name,filetype,businessstatus,empentrel.laborreltype,empentrel.laborrelstatus");
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRService(
                "hspm",
                "IHSPMService",
                "listErmanFilesMapByTerm",
                new Object[]{queryParam});
    }

    /**
     * Batch sync over DynamicObject personnel files, with the same steps as the map-based overload
     * below but reading org_id and person_id through getLong.
     */
    @Deprecated
    public static Map<String, Object> genPermFiles(DynamicObject[] ermanFiles) {
        Map<Long, Map<String, Object>> personRelSysUserIds = getPersonRelSysUserIdsMap(ermanFiles);
        if (CollectionUtils.isEmpty(personRelSysUserIds)){
            // With no person-to-user links, every input file is reported in chkRelSysUserCount and
            // nothing is saved.
            return buildRspMap(0, 0, 0, 0, 0, ermanFiles.length);
        }
        List<Object> sysUserIds = getSysUserIds(personRelSysUserIds);
        Map<Long, Object> sysUserNameMap = getSysUserNameMap(sysUserIds);
        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObjectCollection newPermFiles = new DynamicObjectCollection();
        DynamicObjectCollection updPermFiles = new DynamicObjectCollection();
        DynamicObject[] existsPermFiles = permHelper.query(
                "id,user,org,permfileenable,description",
                new QFilter[]{new QFilter("user", "in", sysUserIds)});

        int chkIsNotPassCount = 0;
        int chkUserIdCount = 0;
        int chkEnableCount = 0;

        LOGGER.info("SyncPermFilesTask-genPermFiles-personRelSysUserIds:{}", personRelSysUserIds);
        nextErmanFile:for (int i = 0; i < ermanFiles.length; i++) {
            DynamicObject currErmanFile = ermanFiles[i];
            LOGGER.info("SyncPermFilesTask-currErmanFile name:{},businessstatus:{},org_id:{},person_id:{}",currErmanFile.getString("name"), currErmanFile.getString("businessstatus"),currErmanFile.getLong("org_id"), currErmanFile.getLong("person_id"));
            boolean isPass = chkData(currErmanFile, personRelSysUserIds);
            if (!isPass) {
                chkIsNotPassCount++;
            } else {
                Long orgId = currErmanFile.getLong("org_id");
                Long personId = currErmanFile.getLong("person_id");
                Map<String, Object> currSysUserIdMap = personRelSysUserIds.get(personId);
                Object currUser = currSysUserIdMap.get("user");
                Object currUserName = sysUserNameMap.get(currUser);
                if (existsPermFiles.length != 0) {
                    for (int j = 0; j < existsPermFiles.length; j++) {
                        DynamicObject existsPermFile = existsPermFiles[j];
                        if (null == existsPermFile.get("user.id") && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"),currUser)&& ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"),orgId)){
                            chkUserIdCount++;
                            continue nextErmanFile;
                        }else if (PERFILE_STATUS_DISABLE.equals(existsPermFile.getString("permfileenable")) && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser)
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            existsPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
                            existsPermFile.set("description", ResManager.loadKDString("由人事档案自动生效", "PermFileSyncServiceHelper_3", "hrmp-hrcs-business"));
                            updPermFiles.add(existsPermFile);
                            continue nextErmanFile;
                        } else if (ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser)
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            chkEnableCount++;
                            continue nextErmanFile;
                        } else if (j == existsPermFiles.length - 1) {
                            buildNewPermFile(newPermFiles, permHelper, currUser, orgId, currUserName);
                        }
                    }
                } else {
                    buildNewPermFile(newPermFiles, permHelper, currUser, orgId, currUserName);
                }
            }
        }
        permHelper.save(updPermFiles);
        permHelper.save(newPermFiles);
        return buildRspMap(updPermFiles.size(), newPermFiles.size(), chkIsNotPassCount, chkUserIdCount, chkEnableCount, 0);
    }

    /**
     * Batch-synchronizes personnel file maps: one hrpi call maps all persons to system users, one
     * query loads their names, and one query loads every existing permission file of those users
     * across all organizations. Each file then fails chkData, matches an existing user and org
     * file, or queues a new one; updates and new files are saved in two bulk calls and the counts
     * come back through buildRspMap.
     */
    public static Map<String, Object> genPermFiles(List<Map<String, Object>> ermanFileMaps) {
        // Person ids are collected as given, nulls and duplicates included, and
        // getPersonRelSysUserIdsMap sends them on unchanged.
        List<Long> personIds = ermanFileMaps.stream().map(fileMap -> (Long) fileMap.get("person_id")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> personRelSysUserIds = getPersonRelSysUserIdsMap(personIds);
        if (CollectionUtils.isEmpty(personRelSysUserIds)){
            // Returning here skips every query and save; the input size is reported as
            // chkRelSysUserCount.
            return buildRspMap(0, 0, 0, 0, 0, ermanFileMaps.size());
        }
        List<Object> sysUserIds = getSysUserIds(personRelSysUserIds);
        Map<Long, Object> sysUserNameMap = getSysUserNameMap(sysUserIds);
        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObjectCollection newPermFiles = new DynamicObjectCollection();
        DynamicObjectCollection updPermFiles = new DynamicObjectCollection();
        // The filter is on user only, so the organization comparison happens in the loop below.
        DynamicObject[] existsPermFiles = permHelper.query(
                "id,user,org,permfileenable,description",
                new QFilter[]{new QFilter("user", "in", sysUserIds)});

        // chkIsNotPassCount counts files rejected by chkData, chkUserIdCount counts matches whose
        // user.id reads null, and chkEnableCount counts matches that are already enabled.
        int chkIsNotPassCount = 0;
        int chkUserIdCount = 0;
        int chkEnableCount = 0;

        LOGGER.info("SyncPermFilesTask-genPermFiles-personRelSysUserIds:{}", personRelSysUserIds);
        nextErmanFile:for (int i = 0; i < ermanFileMaps.size(); i++) {
            Map<String, Object> currErmanFile = ermanFileMaps.get(i);
            LOGGER.info("SyncPermFilesTask-currErmanFile name:{},businessstatus:{},org_id:{},person_id:{}",currErmanFile.get("name"), currErmanFile.get("businessstatus"),currErmanFile.get("org_id"), currErmanFile.get("person_id"));
            boolean isPass = chkData(currErmanFile, personRelSysUserIds);
            if (!isPass) {
                chkIsNotPassCount++;
            } else {
                Long orgId = (Long) currErmanFile.get("org_id");
                Long personId = (Long) currErmanFile.get("person_id");
                Map<String, Object> currSysUserIdMap = personRelSysUserIds.get(personId);
                Object currUser = currSysUserIdMap.get("user");
                Object currUserName = sysUserNameMap.get(currUser);
                // Each file is compared with every existing permission file until one matches on
                // user_id and org_id; a new file is queued only when the scan reaches the last
                // record with no match.
                if (existsPermFiles.length != 0) {
                    for (int j = 0; j < existsPermFiles.length; j++) {
                        DynamicObject existsPermFile = existsPermFiles[j];
                        // This branch is tested first, so a matching record whose user.id is null
                        // is counted and never re-enabled, whatever its permfileenable value.
                        if (null == existsPermFile.get("user.id") && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"),currUser)&& ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"),orgId)){
                            chkUserIdCount++;
                            continue nextErmanFile;
                        }else if (PERFILE_STATUS_DISABLE.equals(existsPermFile.getString("permfileenable")) && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser)
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            // A disabled match is re-enabled and queued for update, and the
                            // continue moves straight to the next personnel file.
                            existsPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
                            existsPermFile.set("description", ResManager.loadKDString("由人事档案自动生效", "PermFileSyncServiceHelper_3", "hrmp-hrcs-business"));
                            updPermFiles.add(existsPermFile);
                            continue nextErmanFile;
                        } else if (ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser)
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            // Any other match is already enabled and needs no write.
                            chkEnableCount++;
                            continue nextErmanFile;
                        } else if (j == existsPermFiles.length - 1) {
                            // Worked trace: with existing files [(user 7, org 1)] and a personnel
                            // file for user 7 in org 2, j=0 is also the last index and no earlier
                            // branch matches, so a new (7, 2) file is built.
                            buildNewPermFile(newPermFiles, permHelper, currUser, orgId, currUserName);
                        }
                    }
                } else {
                    // No existing files for these users means every file that passes chkData gets
                    // a new permission file, deduplicated by buildNewPermFile.
                    buildNewPermFile(newPermFiles, permHelper, currUser, orgId, currUserName);
                }
            }
        }
        // Both collections may be empty; updates are saved before new files.
        permHelper.save(updPermFiles);
        permHelper.save(newPermFiles);
        // chkRelSysUserCount is 0 here because files without a user are already counted in
        // chkIsNotPassCount.
        return buildRspMap(updPermFiles.size(), newPermFiles.size(), chkIsNotPassCount, chkUserIdCount, chkEnableCount, 0);
    }

    /**
     * DynamicObject variant of the checks below, without logging.
     */
    @Deprecated
    private static boolean chkData(DynamicObject currErmanFile, Map<Long, Map<String, Object>> personRelSysUserIds) {
        if (!BUSINESS_STATUS_ENABLE.equals(currErmanFile.getString("businessstatus"))) {
            return false;
        }
        Long orgId = currErmanFile.getLong("org_id");
        Long personId = currErmanFile.getLong("person_id");
        if (Objects.isNull(orgId) || Objects.isNull(personId)) {
            return false;
        }
        Map<String, Object> currSysUserIdMap = personRelSysUserIds.get(personId);
        if (Objects.isNull(currSysUserIdMap) || Objects.isNull(currSysUserIdMap.get("user"))) {
            return false;
        }
        return true;
    }

    /**
     * A file passes only if businessstatus equals BUSINESS_STATUS_ENABLE, both org_id and
     * person_id are set, and the person maps to a non-null user; each rejection is logged with the
     * file's name.
     */
    private static boolean chkData(Map<String,Object> currErmanFile, Map<Long, Map<String, Object>> personRelSysUserIds) {
        if (!BUSINESS_STATUS_ENABLE.equals(currErmanFile.get("businessstatus"))) {
            LOGGER.info("SyncPermFilesTask-chkData-false,username:{},businessstatus:{}",currErmanFile.get("name"),currErmanFile.get("businessstatus"));
            return false;
        }
        Long orgId = (Long)currErmanFile.get("org_id");
        Long personId = (Long)currErmanFile.get("person_id");
        if (Objects.isNull(orgId) || Objects.isNull(personId)) {
            LOGGER.info("SyncPermFilesTask-chkData-false,username:{},orgId:{},personId:{}",currErmanFile.get("name"),orgId,personId);
            return false;
        }
        Map<String, Object> currSysUserIdMap = personRelSysUserIds.get(personId);
        if (Objects.isNull(currSysUserIdMap) || Objects.isNull(currSysUserIdMap.get("user"))) {
            LOGGER.info("SyncPermFilesTask-chkData-false,person-user-relat is null,username:{},currSysUserIdMap:{}",currErmanFile.get("name"),currSysUserIdMap);
            return false;
        }
        return true;
    }

    /**
     * Drops files without a person_id before delegating to the list-based lookup.
     */
    @Deprecated
    private static Map<Long, Map<String, Object>> getPersonRelSysUserIdsMap(DynamicObject[] erManFiles) {
        List<Long> pIds = new ArrayList<>(erManFiles.length);
        for (int i = 0; i < erManFiles.length; i++) {
            Long personId = erManFiles[i].getLong("person_id");
            if (Objects.isNull(personId)){
                continue;
            }
            pIds.add(personId);
        }

        return getPersonRelSysUserIdsMap(pIds);
    }

    private static Map<Long, Map<String, Object>> getPersonRelSysUserIdsMap(List<Long> personIds) {
        // An empty id list returns an empty map without calling hrpi, which makes genPermFiles
        // stop early.
        if (CollectionUtils.isEmpty(personIds)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, List<Long>> personIdMaps = new HashMap<>(1);
        personIdMaps.put("person", personIds);
        Map<String, Map<Long, Map<String, Object>>> personRelSysUserIds = (Map<String, Map<Long, Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{personIdMaps});

        // The result is the data entry of the response, keyed by person id; an empty response
        // becomes an empty map.
        if (!CollectionUtils.isEmpty(personRelSysUserIds)) {
            return personRelSysUserIds.get("data");
        }
        return Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Reads the name of each bos_user whose id is in the list and keys it by primary key cast to
     * Long; users that are not found have no entry, which leaves currUserName null in
     * genPermFiles.
     */
    private static Map<Long, Object> getSysUserNameMap(List<Object> sysUserIds) {
        HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] sysUserNames = bosUserHelper.query(
                "name", new QFilter[]{new QFilter("id", "in", sysUserIds)});
        Map<Long, Object> sysUserNameMap = new HashMap<>(CalculateUtil.getCeilPowerOfTwo(sysUserIds.size()));
        for (int i = 0; i < sysUserNames.length; i++) {
            DynamicObject sysUserName = sysUserNames[i];
            sysUserNameMap.put((Long) sysUserName.getPkValue(), sysUserName.get("name"));
        }
        return sysUserNameMap;
    }

    /**
     * Collects the user value of every person entry, one per person, so a user linked to two
     * persons appears twice and null users are kept.
     */
    private static List<Object> getSysUserIds(Map<Long, Map<String, Object>> personRelSysUserIds) {
        List<Object> sysUserIds = new ArrayList<>(personRelSysUserIds.size());
        if (!CollectionUtils.isEmpty(personRelSysUserIds)) {
            personRelSysUserIds.entrySet().forEach(entry -> sysUserIds.add(entry.getValue().get("user")));
        }
        return sysUserIds;
    }

    /**
     * Skips the new file when one for the same user and org is already queued, which happens when
     * several personnel files share a person and organization; the check is a linear scan over the
     * queued files.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void buildNewPermFile(DynamicObjectCollection newPermFiles, HRBaseServiceHelper permHelper, Object currUser, Long orgId, Object currUserName) {
        boolean flag = true;
        for (int i = 0; i < newPermFiles.size(); i++) {
            if (ObjectUtils.nullSafeEquals(newPermFiles.get(i).get("user"), currUser)
                    && ObjectUtils.nullSafeEquals(newPermFiles.get(i).get("org"), orgId)) {
                flag = false;
                break;
            }
        }
        if (flag) {
            DynamicObject newPermFile = permHelper.generateEmptyDynamicObject();
            newPermFile.set("user", currUser);
            newPermFile.set("org", orgId);
            newPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
            newPermFile.set("username", currUserName);
            newPermFile.set("description", ResManager.loadKDString("由人事档案自动创建", "PermFileSyncServiceHelper_2", "hrmp-hrcs-business"));
            newPermFiles.add(newPermFile);
        }
    }

    /**
     * 回调消息中心，更新消费状态
     */
    @ExcludeFromJacocoGeneratedReport
    public static void rspConsumerMsg(DynamicObject tplDy, boolean successFlag, String successMsg, String failMsg) {
        // The message center identifies the message by msgcenterbo, msgsubno and msgbusinesstype
        // from the template record; handleStatus is "1" on success and "3" on failure, with the
        // matching text in consumeMsg.
        Map<String, Object> consumeMsgMap = new HashMap<>(8);
        consumeMsgMap.put("msgCenterId", tplDy.getLong("msgcenterbo"));
        consumeMsgMap.put("msgSubNo", tplDy.get("msgsubno"));
        consumeMsgMap.put("businessTypeId", tplDy.getLong("msgbusinesstype"));
        consumeMsgMap.put("handleStatus", successFlag ? "1" : "3");
        consumeMsgMap.put("consumeMsg", successFlag ? successMsg : failMsg);
        MsgCenterServiceHelper.updateConsumeMsgInfo(consumeMsgMap);
    }

    /**
     * Packs the six batch counters under fixed keys; callers pass 0 for whatever a path does not
     * count.
     */
    private static Map<String, Object> buildRspMap(int updCount, int newCount, int chkIsNotPassCount, int chkUserIdCount, int chkEnableCount, int chkRelSysUserCount) {
        Map<String, Object> rspMap = new HashMap<>(8);
        rspMap.put("updCount", updCount);
        rspMap.put("newCount", newCount);
        rspMap.put("chkIsNotPassCount", chkIsNotPassCount);
        rspMap.put("chkUserIdCount", chkUserIdCount);
        rspMap.put("chkEnableCount", chkEnableCount);
        rspMap.put("chkRelSysUserCount", chkRelSysUserCount);
        return rspMap;
    }

    /**
     * Returns the ids of every labor relation type whose enable is "1" and status is "C", read
     * through the platform cache; an empty result gives an empty list.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Long> getAllLaborrelTypes(){
        List<Long> laborreltype = Lists.newArrayListWithExpectedSize(16);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborreltype", "id", new QFilter[]{enableFilter,statusFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)){
            entityCfMap.values().forEach(labrel -> laborreltype.add(labrel.getLong("id")));
        }
        return laborreltype;
    }

    /**
     * Finds labor relation statuses in the given status classes (enable "1", status "C") and
     * gathers the labor relation types each one references in its multi-value laborreltype field,
     * read from fbasedataid_id.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Long> getLaborrelTypesFromStatus(List<Long> labrelstatusclsList){
        Set<Long> labrelType = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_laborrelstatus");
        QFilter  qFilter=new QFilter("labrelstatuscls", "in", labrelstatusclsList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject[] dynamicObjects=serviceHelper.query("number,name,laborreltype",new QFilter[] { qFilter ,enableFilter,statusFilter});
        for (DynamicObject value : dynamicObjects) {
            MulBasedataDynamicObjectCollection collection=(MulBasedataDynamicObjectCollection) value.get("laborreltype");
            List<Long> labrelTypeList=collection.stream().map(dy->dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            labrelType.addAll(labrelTypeList);
        }
        // The set removes types shared by several statuses, so the returned list has no duplicates
        // and no defined order.
        return Lists.newArrayList(labrelType);
    }

}
