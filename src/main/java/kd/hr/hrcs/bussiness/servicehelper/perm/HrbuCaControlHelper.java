/*
 * The catalogue of HR BU capability functions (hrcs_hrbucafunc) for the permission page.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Each call reads the function table again, so the result always reflects what is stored at that
 * moment.
 */
public class HrbuCaControlHelper {

    /**
     * 职能ID -> {id, number, name}
     */
    public static Map<String, Map<String, Object>> getAllHRBuCaFuncMapForPerm() {
        // A LinkedHashMap keeps the functions in the order the query returns them.
        Map<String, Map<String, Object>> funcs = new LinkedHashMap<>();
        // The empty filter array means every function is read.
        for (DynamicObject func : new HRBaseServiceHelper("hrcs_hrbucafunc").query("id,number,name", new QFilter[0])) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", func.getString("id"));
            info.put("number", func.getString("number"));
            info.put("name", func.getString("name"));
            // The key is the same string as the "id" value in the inner map, so a caller can look
            // a function up by id or iterate the maps alone.
            funcs.put(func.getString("id"), info);
        }
        return funcs;
    }
}
