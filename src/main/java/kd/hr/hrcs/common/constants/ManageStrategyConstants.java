/*
 * Constants of the HR-org strategies. The business-object and business-type ids are this module's
 * preset data (hrcs_bussinesstype rows: the employee and the org business object, and the "all
 * fields" business field of each).
 */
package kd.hr.hrcs.common.constants;

public interface ManageStrategyConstants {

    /**
     * 行政组织结构项
     */
    Long ADMINORG_STRUCT_PROJECT = 1010L;

    /**
     * 业务对象：员工
     */
    Long LONG_BUSSINESSOBJECTID_ID_EMP = 1010L;

    /**
     * 业务对象：组织
     */
    Long LONG_BUSSINESSOBJECTID_ID_ORG = 1020L;

    /**
     * 员工全部业务字段
     */
    Long LONG_ALLFIELD_BUSSTYPE_ID_EMP = 1100L;

    /**
     * 组织全部业务字段
     */
    Long LONG_ALLFIELD_BUSSTYPE_ID_ORG = 1200L;
}
