/*
 * Initialises the employee strategies (hrcs_empstrategy) of the current admin orgs that have none.
 */
package kd.hr.hrcs.bussiness.strategy;

import kd.hr.hrcs.common.constants.ManageStrategyConstants;

public class InitEmpStrategyService extends InitStrategyService {

    @Override
    protected String getStrategyKind() {
        return "1";
    }

    @Override
    protected Long getBussinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }
}
