/*
 * Drives StrategyServiceHelper against the store, each test inside StoreTest's rolled-back
 * transaction. Setup saves five admin orgs with their structure rows and the business-field rows,
 * each field with three strategy types. It also saves the HR BU rows and a message publisher for
 * business type 901, whose subscriber is the nested ChangeSubscriber. Most tests first call
 * enableAll to create employee and org strategies for all five orgs. They then check reads,
 * disabling and re-enabling, moves when an org changes company, re-parenting, and page
 * initialisation.
 */
package kd.hr.hrcs.bussiness.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.strategy.InitEmpStrategyService;
import kd.hr.hrcs.bussiness.strategy.InitOrgStrategyService;

/**
 * Admin orgs: group 1 -> company 2 -> department 3 -> 5, and 2 -> 4. Business fields: employee 1101 (business type
 * 901) and 1102 (902), org 1201 (911) and 1202 (912), plus the "all fields" rows 1100 and 1200. Strategy types per
 * field: "0" (same parent; ids 1010.., which inherit on re-parenting), "3" and "4". Org 1 is the HR org of every
 * business type, org 2 of 901.
 */
class StrategyServiceHelperTest extends StoreTest {
    private static final HRBaseServiceHelper ORGS = new HRBaseServiceHelper("haos_adminorghr");
    /**
     * The subscriber is registered by class name, so it cannot be handed a test instance. This
     * static list is how its messages reach the assertions, and setup clears it.
     */
    private static final List<Object[]> RECEIVED = new ArrayList<>();

    /** A subscriber of strategy changes, as another app would register one. */
    public static class ChangeSubscriber {
        public HRMServiceResult consume(DynamicObject message) {
            RECEIVED.add(new Object[]{message.get("msgsubno"), message.get("msgcontent")});
            // Reports success for the message. The re-parenting test sees this as recstatus C on
            // the message-centre entry.
            kd.hr.hrcs.bussiness.service.perm.log.PermLogService.rspConsumerMsg(message, true, "ok", "failed");
            return HRMServiceResult.success();
        }
    }

    private static DynamicObject ref(String type, Object... pairs) {
        return fill(new DynamicObject(new DynamicObjectType(type)), pairs);
    }

    @BeforeEach
    void saveOrgsAndFields() {
        RECEIVED.clear();
        // Each row is {id, parent, admin-org-type std, level}. Parent 0 is saved as null, and the
        // org type gets id 50 plus the org id.
        long[][] orgs = {{1, 0, 1010, 1}, {2, 1, 1020, 2}, {3, 2, 0, 3}, {4, 2, 0, 3}, {5, 3, 0, 4}};
        // The long numbers join the ids along the parent chain with "!", which must match the
        // parents in the rows above.
        String[] longNumbers = {"001", "001!002", "001!002!003", "001!002!004", "001!002!003!005"};
        for (int i = 0; i < orgs.length; i++) {
            long[] org = orgs[i];
            save("haos_adminorghr", "id", org[0], "name", "org" + org[0], "parent", org[1] == 0 ? null : org[1],
                    "orgtype", ref("haos_adminorgtype", "id", 50 + org[0], "adminorgtypestd", org[2]), "level", org[3],
                    "iscurrentversion", "1", "enable", "1");
            save("haos_adminorgstruct", "adminorg", org[0], "parentorg", org[1], "structlongnumber", longNumbers[i],
                    "level", org[3], "iscurrentversion", "1", "structproject", 1010L);
        }
        long[][] fields = {{1100, 900, 1010}, {1101, 901, 1010}, {1102, 902, 1010}, {1200, 910, 1020}, {1201, 911, 1020}, {1202, 912, 1020}};
        for (int i = 0; i < fields.length; i++) {
            long[] field = fields[i];
            save("hrcs_bussinesstype", "id", field[0], "bussinesstype", field[1], "bussinessobject", field[2], "enable", "1");
            // Strategy ids step by 10 per field. For example, field 1101 (i = 1) gets 1020, 3020
            // and 4020, which is what the reads test expects for types "0" and "3".
            String[][] types = {{"0", String.valueOf(1010 + 10 * i)}, {"3", String.valueOf(3010 + 10 * i)}, {"4", String.valueOf(4010 + 10 * i)}};
            for (String[] type : types) {
                save("hrcs_strategy", "id", Long.valueOf(type[1]), "bussinessfield", field[0], "strategytype", type[0],
                        "classname", "kd.hr.hrcs.bussiness.strategy.ManageStrategyHrbuService");
            }
            save("hrcs_hrbu", "org", 1L, "bussinesstype", field[1], "enable", "1");
        }
        // Org 2 is a second HR org for type 901 only. That is why field 1101 resolves to 2 for org
        // 2 and below, while everything else resolves to 1.
        save("hrcs_hrbu", "org", 2L, "bussinesstype", 901L, "enable", "1");
        // The publisher is tied to business type 901, so only changes of that type reach
        // ChangeSubscriber.
        save("hrcs_msgpublisher", "id", 70L, "number", "hrcs_strategy901", "msgbusinesstype", 901L);
        save("hrcs_msgsubscriber", "id", 60L, "msgpublisher", 70L, "consumerclass", ChangeSubscriber.class.getName(),
                "consumermethod", "consume");
    }

    private static List<DynamicObject> orgs(long... ids) {
        List<DynamicObject> orgs = new ArrayList<>();
        for (long id : ids) {
            orgs.add(ORGS.queryOne(id));
        }
        return orgs;
    }

    /** org -> {business field -> hrbu}, of the enabled strategies of a kind. */
    private static Map<Long, Map<Long, Long>> hrbus(HRBaseServiceHelper helper) {
        // TreeMaps order the keys, so the toString comparisons in the tests are stable.
        Map<Long, Map<Long, Long>> hrbus = new TreeMap<>();
        // Only enabled strategies are read, so a disabled org drops out of the result.
        for (DynamicObject strategy : helper.query("id", new QFilter[]{new QFilter("enable", "=", "1")})) {
            Map<Long, Long> entries = new TreeMap<>();
            strategy.getDynamicObjectCollection("entryentity").forEach(entry -> entries.put(entry.getLong("bussinessfield_id"), entry.getLong("entryhrbu.id")));
            hrbus.put(strategy.getLong("orgteam.id"), entries);
        }
        return hrbus;
    }

    private static void enableAll() {
        assertTrue(StrategyServiceHelper.enableOrgStrategyByOrg(orgs(1, 2, 3, 4, 5)).isSuccess());
    }

    @Test
    void newOrgsGetStrategiesWithOwnOrInheritedHrOrgs() {
        enableAll();

        // Org 1 has its own HR org 1. Org 2 has 2 for 1101, and orgs 3 to 5 inherit that. For 1102
        // and for both org fields, every org gets 1.
        assertEquals("{1={1101=1, 1102=1}, 2={1101=2, 1102=1}, 3={1101=2, 1102=1}, 4={1101=2, 1102=1}, 5={1101=2, 1102=1}}",
                hrbus(StrategyServiceHelper.EMP_STRATEGY_HELPER).toString());
        assertEquals("{1={1201=1, 1202=1}, 2={1201=1, 1202=1}, 3={1201=1, 1202=1}, 4={1201=1, 1202=1}, 5={1201=1, 1202=1}}",
                hrbus(StrategyServiceHelper.ORG_STRATEGY_HELPER).toString());
        DynamicObject org3 = StrategyServiceHelper.getEmpStrategyByOrg(3L);
        // Org 3 inherits from org 2, and its two entries are numbered 1 and 2.
        assertEquals("2 1 2", org3.getLong("inheritedorg.id") + " " + org3.getDynamicObjectCollection("entryentity").get(0).getInt("seq")
                + " " + org3.getDynamicObjectCollection("entryentity").get(1).getInt("seq"));
    }

    @Test
    void disabledStrategiesAreEnabledAgain() {
        enableAll();
        assertTrue(StrategyServiceHelper.disableStrategyByOrg(List.of(3L)).isSuccess());

        assertFalse(hrbus(StrategyServiceHelper.EMP_STRATEGY_HELPER).containsKey(3L));
        // The load-by-org-team reader still returns a disabled strategy, now with enable "0".
        // Disabling writes one ORG_DISABLE log row for the employee strategy.
        assertEquals("0", StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(java.util.Set.of(3L))[0].getString("enable"));
        assertEquals(1, new HRBaseServiceHelper("hrcs_strategylog").query("id", new QFilter[]{new QFilter("optype", "=", "ORG_DISABLE"),
                new QFilter("entitytype", "=", "hrcs_empstrategy")}).length);

        StrategyServiceHelper.enableOrgStrategyByOrg(orgs(3));
        assertEquals("1", StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(java.util.Set.of(3L))[0].getString("enable"));
        StrategyServiceHelper.disableStrategyByOrg(List.of(3L));
        // The unknown org 99 does not make the call fail.
        assertTrue(StrategyServiceHelper.enableOrgStrategyByOrgTwice(List.of(3L, 99L)).isSuccess());
        assertTrue(hrbus(StrategyServiceHelper.ORG_STRATEGY_HELPER).containsKey(3L));
        assertEquals(1, StrategyServiceHelper.getOrgStrategyListByOrgIds(new Object[]{3L}).length);
    }

    @Test
    void readsByOrgIdEntryAndBusinessField() {
        enableAll();
        DynamicObject org3 = StrategyServiceHelper.getEmpStrategyByOrg(3L);
        long entryId = org3.getDynamicObjectCollection("entryentity").get(0).getLong("id");

        // One strategy per org asked for, here orgs 2 and 3.
        assertEquals(2, StrategyServiceHelper.getEmpStrategyByOrg(new Object[]{2L, 3L}).length);
        assertEquals(5, StrategyServiceHelper.getOrgStrategyByOrgList(List.of(1L, 2L, 3L, 4L, 5L)).length);
        assertEquals(org3.getPkValue(), StrategyServiceHelper.getEmpStrategyByStrategyId((Long) org3.getPkValue()).getPkValue());
        assertEquals(org3.getPkValue(), StrategyServiceHelper.getEmpStrategyByEntryId(List.of(entryId))[0].getPkValue());
        // One strategy per org, not one per field.
        assertEquals(2, StrategyServiceHelper.getEmpStrategyAllFieldsByOrgList(List.of(2L, 3L)).length);
        assertEquals(3L, StrategyServiceHelper.getOrgStrategyByOrg(3L).getLong("orgteam.id"));
        DynamicObject[] entry = StrategyServiceHelper.getEmpStrategyEntryByOrgAndBussinessField(3L, 1101L);
        // Exactly one entry for org 3 and field 1101, with HR org 2 inherited from org 2.
        assertEquals("1 2", entry.length + " " + entry[0].getLong("hrbu.id"));
        assertEquals(entryId, StrategyServiceHelper.getEmpStrategyEntryById(List.of(entryId))[0].getLong("id"));
        // Orgs 2 to 5 each have one entry for 1101.
        assertEquals(4, StrategyServiceHelper.getEmpStrategyEntryByOrgListAndBussinessField(List.of(2L, 3L, 4L, 5L), 1101L).length);
        // the entries whose source org is 2 for field 1101: 2's own and its three descendants'
        assertEquals(4, StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField(2L, 1101L).size());
        assertEquals(5, StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField(1L, 1201L).size());
        // The hrbu object is swapped for its id so that the map can be compared with equals.
        assertEquals(Map.of("type", "sourceentry", "id", entry[0].getLong("id"), "hrbu", 2L),
                withHrbuId(StrategyServiceHelper.getHrbuFromManageEmpStrategy(3L, 1101L)));
        assertEquals(1L, ((DynamicObject) StrategyServiceHelper.getHRBUFromManageOrgStrategy(3L, 1202L).get("hrbu")).getLong("id"));
        // Type "0" of field 1101 is strategy 1020, because ids step 10 per field from 1010.
        DynamicObject sameParent = StrategyServiceHelper.getStrategyByBussinessFieldAndStrategyType(List.of(1101L), "0")[0];
        assertEquals(1020L, sameParent.getPkValue());
        // With "emp" and false, orgs 2 and 5 both get HR org 2. With "org" and true, org 5 gets 1.
        Map<Long, Map<String, Object>> byType = StrategyServiceHelper.getHrbuByStrategyType(sameParent, List.of(2L, 5L), "emp", false);
        assertEquals("2 2", withHrbuId(byType.get(2L)).get("hrbu") + " " + withHrbuId(byType.get(5L)).get("hrbu"));
        assertEquals(1L, withHrbuId(StrategyServiceHelper.getHrbuByStrategyType(sameParent, List.of(5L), "org", true).get(5L)).get("hrbu"));
        // Three fields have business object 1010 (1100, 1101 and 1102), and two types are asked
        // for, which gives six.
        assertEquals(6, StrategyServiceHelper.getAllOrgStrategyType(List.of(1010L), List.of("0", "4")).length);
        assertEquals(3010L + 10, StrategyServiceHelper.getStrategyTypeByBussinessfieldAndNumber(1101L, "3").getLong("id"));
    }

    private static Map<String, Object> withHrbuId(Map<String, Object> hrbuMap) {
        // Works on a copy, so the map returned by the helper is left unchanged.
        Map<String, Object> copy = new HashMap<>(hrbuMap);
        copy.put("hrbu", ((DynamicObject) hrbuMap.get("hrbu")).getLong("id"));
        return copy;
    }

    @Test
    void orgStructureAndCompanyLookups() {
        assertEquals(3, StrategyServiceHelper.getStructOrgByOrgIdList(List.of(1L, 2L, 3L)).length);
        // Only org 2 has type std 1020. Passing 2 as the second argument gives an empty result.
        assertEquals(2L, StrategyServiceHelper.getAdminOrgByAdminorgType(1020L, null)[0].getLong("id"));
        assertEquals(0, StrategyServiceHelper.getAdminOrgByAdminorgType(1020L, 2).length);
        List<Object[]> rows = new ArrayList<>();
        String[] longNumbers = {"001", "001!002", "001!002!003", "001!002!004", "001!002!003!005"};
        for (int i = 0; i < 5; i++) {
            // These rows go into the hr tables with plain SQL. Orgs 1 to 5 get types 51 to 55,
            // with std 1010 for org 1, 1020 for org 2 and 1030 for the rest. The finally block
            // deletes them again.
            HRDBUtil.executeBatch(new DBRoute("hr"), "insert into t_haos_adminorg (fid, fadminorgtypeid, fiscurrentversion) values (?, ?, '1')",
                    Collections.singletonList(new Object[]{i + 1L, 51L + i}));
            HRDBUtil.executeBatch(new DBRoute("hr"), "insert into t_haos_adminorgtype (fid, fadminorgtypestdid) values (?, ?)",
                    Collections.singletonList(new Object[]{51L + i, i == 0 ? "1010" : i == 1 ? "1020" : "1030"}));
            rows.add(new Object[]{i + 100L, i + 1L, longNumbers[i], i < 2 ? i + 1 : 3});
        }
        HRDBUtil.executeBatch(new DBRoute("hr"), "insert into t_haos_adminstruct (fid, fadminorgid, fstructlongnumber, fiscurrentversion, fstructprojectid, flevel) values (?, ?, ?, '1', 1010, ?)", rows);
        HRDBUtil.executeBatch(new DBRoute("hr"), "insert into t_haos_adminorgtypestd (fid) values (?)",
                List.of(new Object[]{1010L}, new Object[]{1020L}, new Object[]{1030L}));
        try {
            // For org 5, false gives company 2 and true gives 1.
            assertEquals(2L, StrategyServiceHelper.getCompanyByAdminOrgId(5L, false).getLong("id"));
            assertEquals(1L, StrategyServiceHelper.getCompanyByAdminOrgId(5L, true).getLong("id"));
            assertEquals(2L, StrategyServiceHelper.getOnlyCompanyByAdminOrgId(2L, true).getLong("id"));
            // For org 2 itself, true returns org 2, while false returns null.
            assertNull(StrategyServiceHelper.getOnlyCompanyByAdminOrgId(2L, false));
        } finally {
            for (String table : new String[]{"t_haos_adminorg", "t_haos_adminorgtype", "t_haos_adminstruct", "t_haos_adminorgtypestd"}) {
                HRDBUtil.executeBatch(new DBRoute("hr"), "delete from " + table, Collections.singletonList(new Object[0]));
            }
        }
    }

    @Test
    void strategiesMoveToTheNewOrgRecordWhenTheOrgChangesCompany() {
        enableAll();
        DynamicObject orgStrategy = StrategyServiceHelper.getOrgStrategyByOrg(3L);
        // 4040 is the type "4" strategy of field 1200, because 4010 plus 10 × 3 gives 4040.
        orgStrategy.set("defstrategytype", new HRBaseServiceHelper("hrcs_strategy").queryOne(4040L));
        StrategyServiceHelper.ORG_STRATEGY_HELPER.saveOne(orgStrategy);
        save("haos_adminorghr", "id", 13L, "name", "org13", "parent", 4L, "iscurrentversion", "1", "enable", "1");
        DynamicObject change = ref("haos_adminorgdetail", "effectdate", new Date(86_400_000L), "adminorg", ORGS.queryOne(13L),
                "parent", ORGS.queryOne(4L), "company", ORGS.queryOne(2L));

        // The map is keyed by the old org 3 and holds the change record for the new org 13.
        assertTrue(StrategyServiceHelper.synStrategyAfterOrgChangedPassCompany(List.of(Map.of(3L, change))).isSuccess());

        DynamicObject moved = StrategyServiceHelper.getEmpStrategyByOrg(13L);
        // The strategy now belongs to org 13, inherits from org 4, keeps two entries that both
        // point to 13, and org 3's employee strategy is gone.
        assertEquals("4 2", moved.getLong("inheritedorg.id") + " " + moved.getDynamicObjectCollection("entryentity").size());
        assertEquals(13L, moved.getDynamicObjectCollection("entryentity").get(0).getLong("entryorgteam.id"));
        assertNull(StrategyServiceHelper.getEmpStrategyByOrg(3L));
        // Org 3's org strategy is kept but disabled.
        assertEquals("0", StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(java.util.Set.of(3L))[0].getString("enable"));
        // a type "4" header becomes type "3" and inherits from the new org
        DynamicObject movedOrgStrategy = StrategyServiceHelper.getOrgStrategyByOrg(13L);
        // 3040 is the type "3" strategy of the same field 1200.
        assertEquals("13 13 3040", movedOrgStrategy.getLong("orgteam.id") + " " + movedOrgStrategy.getLong("inheritedorg.id") + " "
                + movedOrgStrategy.getLong("defstrategytype.id"));
    }

    @Test
    void reparentedOrgTakesTheNewParentsHrOrgDownToChildrenAndProjects() {
        enableAll();
        // A project entry for org 31 that inherits from org 3 with HR org 2. The test expects it
        // to follow the move.
        save("hrcs_projempstrentry", "id", 7001L, "orgteam", 31L, "inheritedorg", 3L, "hrbu", 2L, "bussinessfield", 1101L);
        // Org 3 is re-saved with parent 1 and level 2, which moves it out from under org 2.
        save("haos_adminorghr", "id", 3L, "name", "org3", "parent", 1L, "level", 2, "iscurrentversion", "1", "enable", "1");

        assertTrue(StrategyServiceHelper.handleJuniorAdminOrgStragyByParentOrgId(3L, 1L).isSuccess());

        Map<Long, Map<Long, Long>> emp = hrbus(StrategyServiceHelper.EMP_STRATEGY_HELPER);
        // Org 3 and its child 5 take org 1's HR org for 1101. Org 4 stays under 2 and keeps 2.
        assertEquals("{1101=1, 1102=1} {1101=1, 1102=1} {1101=2, 1102=1}", emp.get(3L) + " " + emp.get(5L) + " " + emp.get(4L));
        assertEquals(1L, StrategyServiceHelper.getEmpStrategyByOrg(3L).getDynamicObjectCollection("entryentity").get(0).getLong("entryinheritedorg.id"));
        assertEquals(1L, new HRBaseServiceHelper("hrcs_projempstrentry").queryOne(7001L).getLong("hrbu_id"));
        // one message for the strategy entries, one for the project entries that followed
        assertEquals(2, RECEIVED.size());
        DynamicObject message = new HRBaseServiceHelper("hrcs_msgcenter").query("id", null)[0];
        assertEquals("C", message.getDynamicObjectCollection("entryentity").get(0).getString("recstatus"));
        // Three INHERITEDORG_MODIFY log rows are written.
        assertEquals(3, new HRBaseServiceHelper("hrcs_strategylog").query("id",
                new QFilter[]{new QFilter("optype", "=", "INHERITEDORG_MODIFY")}).length);
    }

    @Test
    void initialisationFromThePageAndTheOperationLog() {
        IPageCache pageCache = new IPageCache();
        IFormView view = new IFormView();

        StrategyServiceHelper.itemClickInitStrategy(view, pageCache, new InitOrgStrategyService());
        // Org strategies are initialised first, then employee strategies. Each run adds one
        // completion notification to the view.
        StrategyServiceHelper.itemClickInitStrategy(view, pageCache, new InitEmpStrategyService());

        assertEquals(5, hrbus(StrategyServiceHelper.ORG_STRATEGY_HELPER).size());
        assertEquals("{1101=2, 1102=1}", hrbus(StrategyServiceHelper.EMP_STRATEGY_HELPER).get(5L).toString());
        assertEquals(List.of("初始化完成。", "初始化完成。"), view.getNotifications());
        // An entry under the employee service's key marks initialisation as running. The next init
        // click is then refused with a third notification.
        pageCache.put("InitEmpStrategyService", "doing");
        assertTrue(StrategyServiceHelper.checkIsStrategyIniting(pageCache));
        StrategyServiceHelper.itemClickInitStrategy(view, pageCache, new InitOrgStrategyService());
        assertEquals("已有员工或组织管理关系策略初始化中，请10分钟后重试或查看。", view.getNotifications().get(2));

        // Logging with an exception gives status "0". bizapp is recorded as hrcs, next to the
        // hrcs_orgstrategy object.
        StrategyServiceHelper.writeOperationLog("enable", new MultiLangEnumBridge("启用", "x", "p"), new IllegalStateException(), "hrcs_orgstrategy");
        DynamicObject log = new HRBaseServiceHelper("bos_operationlog").query("id", null)[0];
        assertEquals("启用 0 hrcs_orgstrategy hrcs", log.getString("opname") + " " + log.getString("status") + " "
                + log.getString("bizobj") + " " + log.getString("bizapp"));
    }
}
