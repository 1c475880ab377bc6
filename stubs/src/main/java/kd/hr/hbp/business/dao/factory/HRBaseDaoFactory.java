/*
 * Stand-in for the HR base library's data-access factory: the data helper of the entity.
 */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRBaseDaoFactory {
    private HRBaseDaoFactory() {
    }

    public static HRBaseServiceHelper getInstance(String entityNumber) {
        return new HRBaseServiceHelper(entityNumber);
    }
}
