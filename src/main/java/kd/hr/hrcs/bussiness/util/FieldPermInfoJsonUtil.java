/*
 * The field permissions a page keeps as JSON: app#entity#field -> {canRead, canWrite}.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * Each call builds its own ObjectMapper, so calls share no parser state.
 */
public class FieldPermInfoJsonUtil {

    /**
     * 解析字段权限，空串为空map
     */
    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String json) {
        // The empty result is a new mutable HashMap, so callers may add entries to it.
        if (HRStringUtils.isEmpty(json)) {
            return new HashMap<>(0);
        }
        try {
            // The anonymous TypeReference keeps the generic type, so Jackson binds each value to
            // UserRoleFieldPermInfo instead of to a plain map.
            return new ObjectMapper().readValue(json, new TypeReference<Map<String, UserRoleFieldPermInfo>>() {
            });
        } catch (JsonProcessingException e) {
            // Malformed JSON comes out as an unchecked exception holding the whole input and the
            // Jackson cause.
            throw new IllegalArgumentException("not field permissions: " + json, e);
        }
    }
}
