/*
 * What a dynamic-permission message resolves to: its publisher (the message-center record's
 * msgpublisher), the scene of the publisher (hrcs_dynascene), the data sources (hrcs_dynads: dstype
 * "assign" per publisher, one "cancel"; a source with a billsource only serves changes of that
 * bill), and the persons of the change: employment record -> personnel file (hspm) -> person ->
 * system user (hrpi) -> permission file (hrcs_userpermfile). Persons without a system user are
 * left out.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScene;

public class DynaPermMsgService {

    /**
     * Shared by both data-source lookups, which query the same entity and differ in their filters.
     */
    private static final HRBaseServiceHelper DS_HELPER = new HRBaseServiceHelper("hrcs_dynads");

    public static DynaPermConsumeContext buildConsumeContextByMsg(DynamicObject msg) {
        // msgcenterbo holds the id of the message-center record the message belongs to.
        Long msgId = msg.getLong("msgcenterbo");
        DynamicObject msgCenter = new HRBaseServiceHelper("hrcs_msgcenter").queryOne(msgId);
        // The publisher is null when the message-center record is gone. A fresh random UUID string
        // is made for each context built.
        return new DynaPermConsumeContext(msgId, msgCenter == null ? null : msgCenter.getLong("msgpublisher"),
                UUID.randomUUID().toString());
    }

    public static DynamicObject queryAssignDynaObjectByPublisherId(Long publisherId) {
        // Assign sources are picked by publisher, so each publisher can have its own change-info
        // api and bill source.
        return DS_HELPER.queryOne("id,chginfoapi,billsource", new QFilter[]{new QFilter("dstype", "=", "assign"),
                new QFilter("publisher", "=", publisherId)});
    }

    public static DynamicObject queryCancelDynaObject() {
        // No publisher filter here: one cancel source serves all publishers.
        return DS_HELPER.queryOne("id,billsource", new QFilter[]{new QFilter("dstype", "=", "cancel")});
    }

    public static DynaScene getSceneByPublisherId(Long publisherId) {
        DynamicObject scene = new HRBaseServiceHelper("hrcs_dynascene").queryOne("id",
                new QFilter[]{new QFilter("publisher", "=", publisherId)});
        // Null when the publisher has no scene.
        return scene == null ? null : new DynaScene(scene.getLong("id"));
    }

    /**
     * 数据源对象，数据源不存在或不服务于该单据时为空
     */
    public static DynaDs dynaObject2DataSourceBean(DynamicObject dsDyna, String billSource) {
        // && binds tighter than ||, so the source is refused when it is missing or names a
        // different bill source. A source with "A" and bill "B" gives null, while an empty
        // billsource serves any bill.
        if (dsDyna == null || HRStringUtils.isNotEmpty(dsDyna.getString("billsource"))
                && !HRStringUtils.equals(dsDyna.getString("billsource"), billSource)) {
            return null;
        }
        return new DynaDs(dsDyna.getLong("id"));
    }

    @SuppressWarnings("unchecked")
    public static List<DynaDsPerson> calDsPersonList(DynaDs dynaDs, ChgInfoResult chgInfoResult, DynamicObject billDyna) {
        List<DynaDsPerson> persons = new ArrayList<>();
        // Skips the remote calls when the change carried no employment record ids.
        if (chgInfoResult.getDepempIds().isEmpty()) {
            return persons;
        }
        // One call resolves all employment record ids to personnel files; each file gives a person
        // id and its depemp id.
        DynamicObject[] ermanFiles = (DynamicObject[]) HRMServiceHelper.invokeHRService("hspm", "IHSPMService",
                "getErmanFileByDepempId", new Object[]{chgInfoResult.getDepempIds()});
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        for (DynamicObject ermanFile : ermanFiles) {
            Long personId = ermanFile.getLong("person.id");
            Map<String, List<Long>> param = new HashMap<>(1);
            param.put("person", List.of(personId));
            // One call per file. The data map is keyed by person id, and its "user" value is the
            // system user id.
            Map<Long, Map<String, Object>> users = (Map<Long, Map<String, Object>>) ((Map<String, Object>) HRMServiceHelper
                    .invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{param})).get("data");
            // A missing data map, a person absent from it, or a null user all drop that person.
            Object userId = users == null || users.get(personId) == null ? null : users.get(personId).get("user");
            if (userId == null) {
                continue;
            }
            // A user without a permission file is still kept, with a null file id;
            // calSchemeNeedAssignPermFiles records such persons but assigns them nothing.
            DynamicObject permFile = permFileHelper.queryOne("id", new QFilter[]{new QFilter("user", "=", userId)});
            persons.add(new DynaDsPerson(ermanFile.getLong("depemp"), ermanFile, ((Number) userId).longValue(),
                    permFile == null ? null : permFile.getLong("id")));
        }
        return persons;
    }
}
