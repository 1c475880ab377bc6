/*
 * Filter helpers shared by the permission services.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class HRPermCommonUtil {

    public static QFilter[] listToQFilters(List<QFilter> qFilters) {
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * first or second; with no first filter yet, the second alone
     */
    public static QFilter qFilterOr(QFilter first, QFilter second) {
        return first == null ? second : first.or(second);
    }
}
