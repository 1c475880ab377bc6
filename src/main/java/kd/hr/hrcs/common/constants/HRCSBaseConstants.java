/*
 * Constants shared across the module.
 */
package kd.hr.hrcs.common.constants;

public interface HRCSBaseConstants {

    Long LONG_MINUS_ONE = -1L;
}
