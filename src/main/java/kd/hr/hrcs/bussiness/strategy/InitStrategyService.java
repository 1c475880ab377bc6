/*
 * Initialises the strategies of one kind for the current admin orgs that have none. While it runs,
 * the page-cache key named after the implementing class reads "doing"; the key is cleared when it
 * is done. Orgs are handled parents first, so children inherit from the new parent strategies.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;

/**
 * A subclass supplies the strategy kind and business object, and setPageCache must be called
 * before initStrategy, since initStrategy writes to the cache first.
 */
public abstract class InitStrategyService {

    /**
     * The cache is shared with the page that started the run, which is how the page can see the
     * "doing" flag.
     */
    private IPageCache pageCache;

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * 1：员工策略，2：组织策略
     */
    protected abstract String getStrategyKind();

    protected abstract Long getBussinessObjectId();

    public void initStrategy() {
        // The key is the simple name of the concrete subclass, for example InitEmpStrategyService,
        // so employee and org runs have separate flags.
        String key = getClass().getSimpleName();
        pageCache.put(key, "doing");
        try {
            // Kind "1" selects the employee strategy helper, and any other value selects the org
            // one.
            boolean emp = "1".equals(getStrategyKind());
            HRBaseServiceHelper strategyHelper = emp ? StrategyServiceHelper.EMP_STRATEGY_HELPER : StrategyServiceHelper.ORG_STRATEGY_HELPER;
            // These are the org teams that already have a strategy of this kind and are to be left
            // alone.
            Set<Long> hasStrategy = Arrays.stream(strategyHelper.query("orgteam", new QFilter[0]))
                    .map(strategy -> strategy.getLong("orgteam.id")).collect(Collectors.toSet());
            // Only current, enabled admin orgs without a strategy are kept, sorted by level so
            // that lower levels are handled first.
            List<DynamicObject> orgs = Arrays.stream(new HRBaseServiceHelper("haos_adminorghr").query("id,parent,level",
                    new QFilter[]{new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")}))
                    .filter(org -> !hasStrategy.contains(org.getLong("id")))
                    .sorted(Comparator.comparingLong(org -> org.getLong("level"))).collect(Collectors.toList());
            // With nothing to create, the strategy types and business types are never read.
            if (!orgs.isEmpty()) {
                createStrategies(orgs, emp ? "emp" : "org");
            }
        } finally {
            // The flag is cleared in finally, so a run that throws does not leave "doing" behind.
            pageCache.put(key, null);
        }
    }

    private void createStrategies(List<DynamicObject> orgs, String prefix) {
        // Types with strategy type 0 or 4 are grouped by business field and then by key: type 4
        // goes under prefix + CurRelatedHROrg and type 0 under prefix + SameParent, so an employee
        // type of field 7 with type 4 lands in 7 → empCurRelatedHROrg.
        Map<Long, Map<String, List<DynamicObject>>> typesByField = Arrays.stream(StrategyServiceHelper.getAllOrgStrategyType(
                List.of(getBussinessObjectId()), List.of("0", "4"))).collect(Collectors.groupingBy(type -> type.getLong("bussinessfield.id"),
                Collectors.groupingBy(type -> "4".equals(type.getString("strategytype")) ? prefix + "CurRelatedHROrg" : prefix + "SameParent")));
        // One parent id is taken per org, and the root HR org id is added, or 0 when there is no
        // root.
        List<Long> parentIds = orgs.stream().map(org -> org.getLong("parent.id")).collect(Collectors.toList());
        DynamicObject root = HRBUExtServiceHelper.getRootHROrg();
        Long rootId = root == null ? 0L : root.getLong("id");
        parentIds.add(rootId);
        // This maps enabled business-type relation ids to their business type id, and for a
        // duplicate id the first entry is kept.
        Map<Long, Long> businessTypeRela = Arrays.stream(new HRBaseServiceHelper("hrcs_bussinesstype").query("id,bussinesstype",
                new QFilter[]{new QFilter("enable", "=", "1")})).collect(Collectors.toMap(rela -> rela.getLong("id"),
                rela -> rela.getLong("bussinesstype.id"), (one, other) -> one));
        StrategyServiceHelper.saveStrategyOfNew(getStrategyKind(), orgs, parentIds, rootId,
                HRBUExtServiceHelper.getHROrgByIds(orgs.stream().map(org -> (Object) org.getLong("id")).collect(Collectors.toList())),
                businessTypeRela, typesByField);
    }
}
