/*
 * Permission constants.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * Same value, 1010, as ManageStrategyConstants.ADMINORG_STRUCT_PROJECT, but as a primitive long.
 */
public interface PermissionConstants {

    /**
     * 行政组织结构项
     */
    long ADMIN_STRUCT_PROJECT = 1010L;
}
