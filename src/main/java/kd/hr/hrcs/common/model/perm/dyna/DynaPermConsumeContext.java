/*
 * Everything one dynamic-permission message run resolves and decides, kept for the steps and the
 * trace.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Carries the state of one run. msgId, publisherId and traceId can only be set through the
 * three-argument constructor, since they have no setters. Every other field stays null until some
 * step sets it. recordId, assignDyna, cancelDyna, billDyna and applyRecord have setters but no
 * getters here, so within this class they are read back only by toString.
 */
public class DynaPermConsumeContext {

    private Long msgId;

    private Long publisherId;

    private String traceId;

    private Date dealStartTime;

    private Long recordId;

    private ChgInfoResult chgInfoResult;

    private DynaScene scene;

    /**
     * This is the loaded record of the assign data source, kept beside the assignDs id wrapper.
     * toString prints only its primary key, under the label assignDs.
     */
    private DynamicObject assignDyna;

    private DynaDs assignDs;

    private DynamicObject cancelDyna;

    private DynaDs cancelDs;

    private DynamicObject billDyna;

    /**
     * Null until set. The getter returns the stored list itself, so a step that adds to it changes
     * what later steps see.
     */
    private List<DynaDsPerson> dsPersonList;

    private List<DynaScheme> schemeList;

    private ApplyRecord applyRecord;

    private String dealStatus;

    private String dealResult;

    /**
     * This form leaves msgId, publisherId and traceId null for the object's whole life, because
     * nothing else assigns them.
     */
    public DynaPermConsumeContext() {
    }

    public DynaPermConsumeContext(Long msgId, Long publisherId, String traceId) {
        this.msgId = msgId;
        this.publisherId = publisherId;
        this.traceId = traceId;
    }

    public Long getMsgId() {
        return msgId;
    }

    public Long getPublisherId() {
        return publisherId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getDealStartTime() {
        return dealStartTime;
    }

    public void setDealStartTime(Date dealStartTime) {
        this.dealStartTime = dealStartTime;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public ChgInfoResult getChgInfoResult() {
        return chgInfoResult;
    }

    public void setChgInfoResult(ChgInfoResult chgInfoResult) {
        this.chgInfoResult = chgInfoResult;
    }

    public DynaScene getScene() {
        return scene;
    }

    public void setScene(DynaScene scene) {
        this.scene = scene;
    }

    public void setAssignDyna(DynamicObject assignDyna) {
        this.assignDyna = assignDyna;
    }

    public DynaDs getAssignDs() {
        return assignDs;
    }

    public void setAssignDs(DynaDs assignDs) {
        this.assignDs = assignDs;
    }

    public void setCancelDyna(DynamicObject cancelDyna) {
        this.cancelDyna = cancelDyna;
    }

    public DynaDs getCancelDs() {
        return cancelDs;
    }

    public void setCancelDs(DynaDs cancelDs) {
        this.cancelDs = cancelDs;
    }

    public void setBillDyna(DynamicObject billDyna) {
        this.billDyna = billDyna;
    }

    public List<DynaDsPerson> getDsPersonList() {
        return dsPersonList;
    }

    public void setDsPersonList(List<DynaDsPerson> dsPersonList) {
        this.dsPersonList = dsPersonList;
    }

    public List<DynaScheme> getSchemeList() {
        return schemeList;
    }

    public void setSchemeList(List<DynaScheme> schemeList) {
        this.schemeList = schemeList;
    }

    public void setApplyRecord(ApplyRecord applyRecord) {
        this.applyRecord = applyRecord;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    public String getDealResult() {
        return dealResult;
    }

    /**
     * @param dealStatus 1 成功，2 失败
     */
    public void setDealStatusAndResult(String dealStatus, String dealResult) {
        this.dealStatus = dealStatus;
        this.dealResult = dealResult;
    }

    @Override
    public String toString() {
        // Each loaded record prints as its primary key, or null when it is not set yet, so the
        // trace line works at any stage of the run. dealStartTime, chgInfoResult, scene, both
        // DynaDs fields, the person and scheme lists and the deal status and result are not
        // printed.
        return "DynaPermConsumeContext{msgId=" + msgId + ", publisherId=" + publisherId + ", traceId=" + traceId
                + ", recordId=" + recordId + ", assignDs=" + (assignDyna == null ? null : assignDyna.getPkValue())
                + ", cancelDs=" + (cancelDyna == null ? null : cancelDyna.getPkValue()) + ", bill="
                + (billDyna == null ? null : billDyna.getPkValue()) + ", applyRecord=" + applyRecord + "}";
    }
}
