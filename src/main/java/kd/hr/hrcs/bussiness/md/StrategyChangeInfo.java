/*
 * One change a strategy change publishes: the HR org serving an org for a business type went from
 * one HR org to another.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

public class StrategyChangeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String strategyType;

    private final long orgId;

    private final long businessTypeId;

    private final long oldHrbuId;

    private final long newHrbuId;

    /**
     * @param strategyType emp 员工策略，org 组织策略
     */
    public StrategyChangeInfo(String strategyType, long orgId, long businessTypeId, long oldHrbuId, long newHrbuId) {
        this.strategyType = strategyType;
        this.orgId = orgId;
        this.businessTypeId = businessTypeId;
        this.oldHrbuId = oldHrbuId;
        this.newHrbuId = newHrbuId;
    }

    @Override
    public String toString() {
        return strategyType + ":org=" + orgId + ",businessType=" + businessTypeId + ",hrbu=" + oldHrbuId + "->" + newHrbuId;
    }
}
