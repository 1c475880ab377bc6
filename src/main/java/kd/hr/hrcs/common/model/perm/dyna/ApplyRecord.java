/*
 * One run of dynamic permissions for a message (hrcs_dynaapplyrecord): its scene, message and
 * publisher, the assignments it made and the relations it cancelled.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

/**
 * Both lists are final and created with the record, so they are never null. With no setters,
 * callers fill them through the getters.
 */
public class ApplyRecord {

    private Long sceneId;

    private Long messageId;

    private Long msgPublisher;

    /**
     * The only way to record an assignment is to add it to the list that getAssignParams returns.
     */
    private final List<UserRoleAssignParam> assignParams = new ArrayList<>();

    /**
     * Relation ids are added through getCancelRelatIds, the same way as assignments.
     */
    private final List<Long> cancelRelatIds = new ArrayList<>();

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getMsgPublisher() {
        return msgPublisher;
    }

    public void setMsgPublisher(Long msgPublisher) {
        this.msgPublisher = msgPublisher;
    }

    public List<UserRoleAssignParam> getAssignParams() {
        return assignParams;
    }

    public List<Long> getCancelRelatIds() {
        return cancelRelatIds;
    }

    @Override
    public String toString() {
        // Whole lists are printed through their element toString, so a run with many assignments
        // gives a long string.
        return "ApplyRecord{sceneId=" + sceneId + ", messageId=" + messageId + ", msgPublisher=" + msgPublisher
                + ", assigned=" + assignParams + ", cancelled=" + cancelRelatIds + "}";
    }
}
