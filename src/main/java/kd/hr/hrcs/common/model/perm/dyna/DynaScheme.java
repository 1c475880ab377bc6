/*
 * A dynamic-permission scheme (hrcs_dynascheme): its condition over rule parameters, the roles it
 * gives with their data ranges, and what one run worked out for it (kept for the trace).
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.perm.DataRangeParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

/**
 * The constructor fixes id, condition and ruleParams. Every other field is a final collection that
 * starts empty and is filled by a run through its getter, which returns the collection itself
 * rather than a copy. The assign and cancel groups run in parallel: the persons considered, the
 * rule-parameter values and match result per Long key, the persons handled, and lists of ids to
 * act on.
 */
public class DynaScheme {

    private final Long id;

    private final String condition;

    /**
     * This stores the caller's map by reference, so later changes to that map show through
     * getRuleParams.
     */
    private final Map<Long, String> ruleParams;

    /**
     * A LinkedHashMap, so iterating the roles follows the order in which they were put.
     */
    private final Map<String, DataRangeParam> roleDataRanges = new LinkedHashMap<>();

    private final List<RuleParamCalResult> ruleParamCalResults = new ArrayList<>();

    private final List<String> assignPersonInfos = new ArrayList<>();

    /**
     * The per-key parameter values and the match result below are both LinkedHashMaps, so walking
     * them for the trace follows the order in which keys were added.
     */
    private final Map<Long, Map<String, String>> assignMatchRuleParamVal = new LinkedHashMap<>();

    private final Map<Long, Boolean> assignMatchRuleResult = new LinkedHashMap<>();

    private final List<String> assignDealedPersonInfos = new ArrayList<>();

    private final List<String> matchedAssignPersonInfos = new ArrayList<>();

    private final List<Long> needAssignPermFiles = new ArrayList<>();

    /**
     * The cancel lists mirror the assign ones above and are filled in the same way, through their
     * getters.
     */
    private final List<String> cancelPersonInfos = new ArrayList<>();

    private final Map<Long, Map<String, String>> cancelMatchRuleParamVal = new LinkedHashMap<>();

    private final Map<Long, Boolean> cancelMatchRuleResult = new LinkedHashMap<>();

    private final List<String> cancelDealedPersonInfos = new ArrayList<>();

    private final List<Long> noMatchedUserIds = new ArrayList<>();

    private final List<Long> needCancelRelats = new ArrayList<>();

    /**
     * Nothing in this class clears the list, so entries added during a run stay until the object
     * is dropped.
     */
    private final List<UserRoleAssignParam> assignParams = new ArrayList<>();

    /**
     * @param ruleParams 条件中的规则参数：ID -> 编码
     */
    public DynaScheme(Long id, String condition, Map<Long, String> ruleParams) {
        this.id = id;
        this.condition = condition;
        this.ruleParams = ruleParams;
    }

    public Long getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }

    public Map<Long, String> getRuleParams() {
        return ruleParams;
    }

    /**
     * 方案角色 -> 数据范围（无自定义范围为空）
     */
    public Map<String, DataRangeParam> getRoleDataRanges() {
        return roleDataRanges;
    }

    public List<RuleParamCalResult> getRuleParamCalResults() {
        return ruleParamCalResults;
    }

    public List<String> getAssignPersonInfos() {
        return assignPersonInfos;
    }

    public Map<Long, Map<String, String>> getAssignMatchRuleParamVal() {
        return assignMatchRuleParamVal;
    }

    public Map<Long, Boolean> getAssignMatchRuleResult() {
        return assignMatchRuleResult;
    }

    public List<String> getAssignDealedPersonInfos() {
        return assignDealedPersonInfos;
    }

    public List<String> getMatchedAssignPersonInfos() {
        return matchedAssignPersonInfos;
    }

    public List<Long> getNeedAssignPermFiles() {
        return needAssignPermFiles;
    }

    public List<String> getCancelPersonInfos() {
        return cancelPersonInfos;
    }

    public Map<Long, Map<String, String>> getCancelMatchRuleParamVal() {
        return cancelMatchRuleParamVal;
    }

    public Map<Long, Boolean> getCancelMatchRuleResult() {
        return cancelMatchRuleResult;
    }

    public List<String> getCancelDealedPersonInfos() {
        return cancelDealedPersonInfos;
    }

    public List<Long> getNoMatchedUserIds() {
        return noMatchedUserIds;
    }

    public List<Long> getNeedCancelRelats() {
        return needCancelRelats;
    }

    /**
     * 本次待保存的角色分配
     */
    public List<UserRoleAssignParam> getAssignParams() {
        return assignParams;
    }
}
