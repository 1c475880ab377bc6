/*
 * An org team in a structure project, as the org app keeps it (haos_adminorgstructure for the
 * standard structures, haos_customotstruct for custom ones): the org team, its version (history id),
 * the structure and its long number there (an ancestor's long number is a prefix of it).
 */
package kd.hr.hrcs.common.model;

public class OrgInfo {

    private final Long orgTeamId;

    private final Long orgTeamHisId;

    private final Long structProjectId;

    private final String structLongNumber;

    public OrgInfo(Long orgTeamId, Long orgTeamHisId, Long structProjectId, String structLongNumber) {
        this.orgTeamId = orgTeamId;
        this.orgTeamHisId = orgTeamHisId;
        this.structProjectId = structProjectId;
        this.structLongNumber = structLongNumber;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public Long getOrgTeamHisId() {
        return orgTeamHisId;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    /**
     * 是否本组织或其下级
     */
    public boolean isUnder(OrgInfo ancestor) {
        return isUnder(structLongNumber, ancestor.structLongNumber);
    }

    /**
     * 长编码是否本组织或其下级：相同，或以上级长编码加“!”开头
     */
    public static boolean isUnder(String longNumber, String ancestorLongNumber) {
        return longNumber != null && ancestorLongNumber != null
                && (longNumber.equals(ancestorLongNumber) || longNumber.startsWith(ancestorLongNumber + "!"));
    }
}
