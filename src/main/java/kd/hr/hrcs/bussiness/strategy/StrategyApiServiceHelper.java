/*
 * Results of the strategy services.
 */
package kd.hr.hrcs.bussiness.strategy;

import kd.hr.hbp.common.mservice.HRMServiceResult;

public class StrategyApiServiceHelper {

    /**
     * 新的结果，默认成功
     */
    public static HRMServiceResult getResult() {
        return HRMServiceResult.success();
    }
}
