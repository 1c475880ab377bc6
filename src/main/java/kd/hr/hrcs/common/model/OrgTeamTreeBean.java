/*
 * An org team as a node of the org-team trees: its place in a structure (parent, long number,
 * structure project and the project it relies on), its labels, whether the user may pick it, and
 * the include-subordinates flags chosen for it.
 */
package kd.hr.hrcs.common.model;

import java.util.List;

import kd.bos.entity.tree.TreeNodeLabel;

/**
 * The one-argument constructor sets only id and leaves every other object field null and hasPerm
 * false. The full constructor fills the node's place in its structure. Labels, permission and the
 * include flags are set only through setters. id has no setter, so it is fixed at construction.
 */
public class OrgTeamTreeBean {

    private Long id;

    private Long parentId;

    private String number;

    private String name;

    /**
     * Set only by the full constructor. With no getter or setter, it is read only by toString.
     */
    private String structNumber;

    /**
     * Has a getter but no setter, so it keeps the value given to the full constructor.
     */
    private String structLongNumber;

    /**
     * Has a setter but no getter, so outside this class its value shows only in toString.
     */
    private Long currentClassify;

    private Long structProject;

    private Long structProjectRelyOn;

    /**
     * Defaults to false, so a node cannot be picked until setHasPerm(true) is called.
     */
    private boolean hasPerm;

    /**
     * Boxed, so null (not chosen) is distinct from false. Unboxing getIncludesub() into a boolean
     * while it is unset throws NullPointerException.
     */
    private Boolean includesub;

    /**
     * Boxed like includesub, with the same null case.
     */
    private Boolean includeSubAdminOrg;

    private List<TreeNodeLabel> labelPara;

    public OrgTeamTreeBean(long id) {
        this.id = id;
    }

    /**
     * All five numeric parameters are primitive longs, so swapped arguments compile. They are
     * boxed into the Long fields, with relyOnStructProject stored as structProjectRelyOn.
     */
    public OrgTeamTreeBean(long id, long parentId, String number, String name, String structNumber, String structLongNumber,
            long classify, long structProject, long relyOnStructProject) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.structNumber = structNumber;
        this.structLongNumber = structLongNumber;
        this.currentClassify = classify;
        this.structProject = structProject;
        this.structProjectRelyOn = relyOnStructProject;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getStructProjectRelyOn() {
        return structProjectRelyOn;
    }

    public void setStructProjectRelyOn(Long structProjectRelyOn) {
        this.structProjectRelyOn = structProjectRelyOn;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public Boolean getIncludesub() {
        return includesub;
    }

    public void setIncludesub(Boolean includesub) {
        this.includesub = includesub;
    }

    public Boolean getIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public void setIncludeSubAdminOrg(Boolean includeSubAdminOrg) {
        this.includeSubAdminOrg = includeSubAdminOrg;
    }

    public List<TreeNodeLabel> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(List<TreeNodeLabel> labelPara) {
        this.labelPara = labelPara;
    }

    @Override
    public String toString() {
        // Prints every field, including structNumber and currentClassify, which have no getters.
        return "OrgTeamTreeBean{id=" + id + ", parentId=" + parentId + ", number=" + number + ", name=" + name
                + ", structNumber=" + structNumber + ", structLongNumber=" + structLongNumber + ", classify=" + currentClassify
                + ", structProject=" + structProject + ", relyOn=" + structProjectRelyOn + ", hasPerm=" + hasPerm
                + ", includesub=" + includesub + ", includeSubAdminOrg=" + includeSubAdminOrg + ", labels=" + labelPara + "}";
    }
}
