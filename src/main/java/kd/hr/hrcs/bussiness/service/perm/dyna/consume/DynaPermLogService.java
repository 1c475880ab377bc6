/*
 * Log texts of the schemes of a run.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

public class DynaPermLogService {

    public static String getSchemeSimpleInfo(List<DynaScheme> schemes) {
        // Schemes 7 with condition "a=1" and 8 with "b!=2" give "[7[a=1],8[b!=2]]"; an empty list
        // gives "[]".
        return schemes.stream().map(scheme -> scheme.getId() + "[" + scheme.getCondition() + "]")
                .collect(Collectors.joining(",", "[", "]"));
    }

    public static void writeSchemeListLog(Log log, List<DynaScheme> schemes) {
        for (DynaScheme scheme : schemes) {
            // One info line per scheme, printing the perm files to assign and the relations to
            // cancel that DynaSchemeService computed.
            log.info("DynaPermMsgConsumer scheme:{},assignPermFiles:{},cancelRelats:{}", scheme.getId(),
                    scheme.getNeedAssignPermFiles(), scheme.getNeedCancelRelats());
        }
    }
}
