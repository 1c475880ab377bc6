/*
 * Saves the apply record of a run (hrcs_dynaapplyrecord: scene, message, msgpublisher, the
 * relations assigned and cancelled, createtime).
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;

public class DynaApplyRecordService {

    public static void saveApplyRecord(ApplyRecord applyRecord) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaapplyrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("scene", applyRecord.getSceneId());
        record.set("message", applyRecord.getMessageId());
        record.set("msgpublisher", applyRecord.getMsgPublisher());
        // Relation ids of the assign params, joined with commas and no spaces: ids 11 and 12 give
        // "11,12", and an empty list gives an empty string.
        record.set("assignrelats", applyRecord.getAssignParams().stream()
                .map(param -> String.valueOf(param.getAssignSource().getRelateId())).collect(Collectors.joining(",")));
        // Same format for the cancelled relation ids that doCancelRelats appends.
        record.set("cancelrelats", applyRecord.getCancelRelatIds().stream().map(String::valueOf)
                .collect(Collectors.joining(",")));
        // Time of this save, not of the message.
        record.set("createtime", new Date());
        helper.saveOne(record);
    }
}
