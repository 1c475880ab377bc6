/*
 * Stand-in for the platform's log service: operation logs are kept in the store as
 * bos_operationlog objects.
 */
package kd.bos.log.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface ILogService {

    default void addBatchLog(List<AppLogInfo> logs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
        String[] names = {"opkey", "opname", "status", "opdesc", "bizobj", "bizapp", "user"};
        for (AppLogInfo log : logs) {
            DynamicObject record = helper.generateEmptyDynamicObject();
            Object[] fields = ((OpLogAppInfo) log).fields();
            for (int i = 0; i < names.length; i++) {
                record.set(names[i], fields[i]);
            }
            helper.saveOne(record);
        }
    }
}
