/*
 * Stand-in for the personnel-file app's (hspm) service: personnel files are hspm_ermanfile objects
 * in the store (person, org, filetype as references; name, businessstatus, depemp, and empentrel
 * with laborreltype and laborrelstatus). Labour relation types and statuses and their classes are
 * hbss_laborreltype (labreltypecls) and hbss_laborrelstatus (labrelstatuscls).
 */
package kd.hr.hspm.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HSPMService {
    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hspm_ermanfile");

    private HSPMService() {
    }

    public static DynamicObject[] getErmanFileByDepempId(List<Long> depempIds) {
        return FILE_HELPER.query("id", new QFilter[]{new QFilter("depemp", "in", depempIds)});
    }

    /** Files after the id in the term, with one of its labour relation statuses, in id order. */
    private static List<DynamicObject> filesByTerm(Map<String, Object> term) {
        return Arrays.asList(FILE_HELPER.query("id", new QFilter[]{new QFilter("id", ">", term.get("id")),
                new QFilter("empentrel.laborrelstatus", "in", term.get("empentrel.laborrelstatus"))}));
    }

    public static int countErmanFilesByTerm(Map<String, Object> term) {
        return filesByTerm(term).size();
    }

    /** At most top files as maps: id, and each property (a reference as its id, under prop_id). */
    public static List<Map<String, Object>> listErmanFilesMapByTerm(Map<String, Object> term) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject file : filesByTerm(term).stream().limit((Integer) term.get("top")).collect(Collectors.toList())) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", file.getPkValue());
            for (String property : ((String) term.get("properties")).split(",")) {
                Object value = file.get(property);
                if (value instanceof DynamicObject) {
                    map.put(property + "_id", ((DynamicObject) value).getPkValue());
                } else {
                    map.put(property, value);
                }
            }
            maps.add(map);
        }
        return maps;
    }

    private static List<Object> idsOf(String entity, String classField, List<Long> classIds) {
        return Arrays.stream(new HRBaseServiceHelper(entity).query("id", new QFilter[]{new QFilter(classField, "in", classIds)}))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static QFilter[] byClasses(List<Long> typeClsIds, List<Long> statusClsIds) {
        return new QFilter[]{
                new QFilter("empentrel.laborreltype", "in", idsOf("hbss_laborreltype", "labreltypecls", typeClsIds)),
                new QFilter("empentrel.laborrelstatus", "in", idsOf("hbss_laborrelstatus", "labrelstatuscls", statusClsIds))};
    }

    public static int countErmanFilesByTypeclsAndStatuscls(List<Long> typeClsIds, List<Long> statusClsIds) {
        return FILE_HELPER.query("id", byClasses(typeClsIds, statusClsIds)).length;
    }

    /** At most top files after the id whose type and status are in the classes, in id order. */
    public static DynamicObject[] listErmanFilesByTypeclsAndStatuscls(List<Long> typeClsIds, List<Long> statusClsIds,
            String properties, long id, int top) {
        return Arrays.stream(FILE_HELPER.query(properties, byClasses(typeClsIds, statusClsIds)))
                .filter(file -> file.getLong("id") > id).limit(top).toArray(DynamicObject[]::new);
    }
}
