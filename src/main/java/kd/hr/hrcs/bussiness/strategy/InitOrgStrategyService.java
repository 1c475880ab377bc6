/*
 * Initialises the org strategies (hrcs_orgstrategy) of the current admin orgs that have none.
 */
package kd.hr.hrcs.bussiness.strategy;

import kd.hr.hrcs.common.constants.ManageStrategyConstants;

public class InitOrgStrategyService extends InitStrategyService {

    @Override
    protected String getStrategyKind() {
        return "2";
    }

    @Override
    protected Long getBussinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }
}
