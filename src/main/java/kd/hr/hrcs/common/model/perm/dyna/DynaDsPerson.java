/*
 * A person a change concerns: employment record, personnel file, person, system user and
 * permission file, and the values of the rule parameters worked out for the person.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynaDsPerson {

    private final Long depempId;

    private final DynamicObject ermanFile;

    private final Long userId;

    private final Long permFileId;

    private final Map<String, String> ruleParamValues = new LinkedHashMap<>();

    public DynaDsPerson(Long depempId, DynamicObject ermanFile, Long userId, Long permFileId) {
        this.depempId = depempId;
        this.ermanFile = ermanFile;
        this.userId = userId;
        this.permFileId = permFileId;
    }

    public DynamicObject getErmanFile() {
        return ermanFile;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    /**
     * 规则参数编码 -> 值
     */
    public Map<String, String> getRuleParamValues() {
        return ruleParamValues;
    }

    @Override
    public String toString() {
        return "{depemp=" + depempId + ", ermanfile=" + ermanFile.getPkValue() + ", person=" + ermanFile.getString("person.id")
                + ", user=" + userId + ", permfile=" + permFileId + "}";
    }
}
