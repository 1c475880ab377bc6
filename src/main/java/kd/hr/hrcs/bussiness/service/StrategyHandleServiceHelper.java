/*
 * Keeps HR management strategies in step when administrative organisations change: it disables
 * them, copies them onto a new organisation record, re-enables them, re-links them to a parent
 * strategy, and finds the descendant strategy entries a change reaches. The copy methods load full
 * strategy rows and clone each one with fresh global ids. They then rewrite the owning
 * organisation and effective date from the map value, and pick inherited and source organisations
 * through handleMainByStrageType for the header and handleEntryByStragyType for each entry. The
 * disable and copy methods take a map keyed by old organisation id, whose values must carry
 * effectdate, adminorg, parent and company. The update and enable methods save first and then hand
 * the strategy log to ThreadPools.executeOnce. The only shared state is the static
 * HRBaseServiceHelper instances.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

@ExcludeFromJacocoGeneratedReport
public class StrategyHandleServiceHelper {
	/**
	 * Data access for hrcs_empstrategy; every employee-strategy save in this class goes through
	 * it, and the org counterpart below plays the same role for hrcs_orgstrategy.
	 */
	public static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");
	public static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");
	/**
	 * Reads level rows from haos_adminorgstructure; in this class only getOrgLevelMap uses it.
	 */
	private static final HRBaseServiceHelper ORG_LEVEL_HELPER = new HRBaseServiceHelper("haos_adminorgstructure");

	private static final Log LOGGER = LogFactory.getLog(StrategyHandleServiceHelper.class);

	/**
	 * Property keys read from the organisation records passed as map values (new parent, admin
	 * org, company, effective date) and from strategy type rows.
	 */
	private static final String FIELD_PARENT = "parent";
	private static final String FIELD_ADMINORG = "adminorg";
	private static final String FIELD_COMPANY = "company";
	private static final String FIELD_EFFECT_DATE = "effectdate";
	private static final String FIELD_BUSSINESSFIELD_ID = "bussinessfield.id";

	/**
	 * Property keys of rows inside a strategy's entryentity collection.
	 */
	private static final String FIELD_ENTRY_ENABLE = "entryenable";
	private static final String FIELD_ENTRYENTITY = "entryentity";
	private static final String FIELD_ENTRY_CHANGE_TYPE = "entrychangetype";
	/**
	 * Path to the owning organisation id of a strategy; used as a query field and as the key for
	 * looking up the new organisation in the caller's map.
	 */
	private static final String FIELD_ORGTEAM_ID = "orgteam.id";

	/**
	 * 按策略类型设置主表策略的继承组织
	 * 
	 * @param curStrategyDy 当前策略
	 * @param newOrgDy 新组织
	 */
	protected static void handleMainByStrageType(DynamicObject curStrategyDy, DynamicObject newOrgDy) {
		// The header's own strategy type decides where inheritedorg points; strategytype must be
		// non-null, because a Java switch on a null String throws NullPointerException.
		DynamicObject strategy = curStrategyDy.getDynamicObject("defstrategytype");
        switch (strategy.getString("strategytype")) {
            // 继承父级组织
            case "0":
                curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_PARENT));
                break;
            // 继承集团组织
            case "1":
            	// The admin org is written first, so the header still has an inherited
            	// organisation when the haos lookup below finds no company.
            	curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_ADMINORG));
            	// Calls the haos service getCompanyByAdminOrgId with the new organisation's parent
            	// id and true; a non-null result overrides inheritedorg with that company's id.
            	DynamicObject groupDy = (DynamicObject)HRMServiceHelper.invokeHRMPService("haos","IHAOSService","getCompanyByAdminOrgId",new Object[] {HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_PARENT),true});
    			if(groupDy != null) {
    				curStrategyDy.set("inheritedorg", groupDy.get("id"));
    			}
                break;
            // 继承同公司组织
            case "2":
                curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_COMPANY));
                break;
            // 继承同业务单元组织
            case "3":
                curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_ADMINORG));
                break;
            case "4":
            	//定位到上级组织对应业务字段上，并修改为业务单元粒度
				DynamicObject oldStragyDy = curStrategyDy.getDynamicObject("defstrategytype");
				// Type "4" is converted: the business field of the current type is used to fetch
				// the type numbered "3" for the same business field, so the copy is stored as a
				// same-business-unit strategy.
				DynamicObject stragyDy = StrategyServiceHelper.getStrategyTypeByBussinessfieldAndNumber(oldStragyDy.getLong("bussinessfield.id"), "3");
				curStrategyDy.set("defstrategytype",stragyDy);
                // As for type "3", the header inherits from the new organisation's admin org.
                curStrategyDy.set("inheritedorg", newOrgDy.get(FIELD_ADMINORG));
                break;
            // Any other code leaves inheritedorg as it was copied from the source strategy.
            default:
                break;
        }
	}

	/**
	 * 通过组织id，停用组织策略（跨主体）
	 * 
	 * @param map 组织id与新组织映射
	 */
	protected static void disableStrategyCrossByOrg(Map<Long, DynamicObject> map) {
		// The keys are the old organisation ids whose org and employee strategies are closed.
		List<Long> orgIdList = new ArrayList<>(map.keySet());
		DynamicObject[] orgStrategyByOrgList = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
		if (!ObjectUtils.isEmpty(orgStrategyByOrgList)) {
			// Every loaded header is changed in memory first and then stored with one batch save;
			// employee strategies follow in a separate save.
			Stream.of(orgStrategyByOrgList).forEach(dyo -> disableStrategy(map, dyo));
			ORG_STRATEGY_HELPER.save(orgStrategyByOrgList);
		}
		DynamicObject[] empStrategyByOrgList = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
		if (!ObjectUtils.isEmpty(empStrategyByOrgList)) {
			Stream.of(empStrategyByOrgList).forEach(dy -> disableStrategy(map, dy));
			EMP_STRATEGY_HELPER.save(empStrategyByOrgList);

		}

	}

	private static void disableStrategy(Map<Long, DynamicObject> map, DynamicObject dyo) {
		// The strategy's orgteam.id must be a key of map, because the looked-up value is used
		// without a null check.
		DynamicObject newOrgDyo = map.get(dyo.get(FIELD_ORGTEAM_ID));
		// The new organisation's effective date becomes both the header's effdt and every entry's
		// entryeffdt, so header and entries stop on the same date.
		Date date = newOrgDyo.getDate(FIELD_EFFECT_DATE);
		dyo.set("effdt", date);
		dyo.set("status", "C");
		dyo.set("enable", "0");
		DynamicObjectCollection dynamicObjectCollection = dyo.getDynamicObjectCollection(FIELD_ENTRYENTITY);
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			dynamicObject.set("entryeffdt", date);
			dynamicObject.set(FIELD_ENTRY_ENABLE, "0");
			dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
		}
		// Writes the same collection instance back onto the header after its rows have been
		// changed in place.
		dyo.set(FIELD_ENTRYENTITY, dynamicObjectCollection);
	}

	/**
	 * 批量更新人员策略上下阶的内容
	 * 
	 * @param empStrategyUpList 人员策略上下阶列表
	 * @param orgTeamId 需要更新的组织ID
	 */
	protected static void batchUpdateEmpStrategy(List<DynamicObject> empStrategyUpList, Long orgTeamId) {
		// A null or empty list only logs and returns, so no query or save takes place.
		if (ObjectUtils.isEmpty(empStrategyUpList)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("batchUpdateEmpStrategy log:assignEmpStrategyUpList is empty,orgTeamId=" + orgTeamId);
			}
			return;
		}
		// The current strategy of orgTeamId is read before the save. It therefore holds the old
		// values that the sync and the log treat as the "before" state; reading it after the save
		// would record the new values as the old ones.
		DynamicObject[] queryStrategyDyList = StrategyServiceHelper.getEmpStrategyByOrg(new Long[] { orgTeamId });
		// Every row of the list is saved, but only the first row is passed on to the sync and the
		// log.
		EMP_STRATEGY_HELPER.save(empStrategyUpList.toArray(new DynamicObject[0]));
		// Uses the first strategy the query returns as the old state and passes "emp" as the
		// strategy kind.
		StrategyServiceHelper.sysnSubOrgStrategy(queryStrategyDyList[0], empStrategyUpList.get(0), "emp");
		// The log runs once on a pool thread; the lambda keeps references to both arrays, so they
		// should not be changed after this call.
		ThreadPools.executeOnce(
				"kd.hr.hrcs.bussiness.service.StrategyServiceHelper.batchUpdateEmpStrategy",
				() -> StrategyLogServiceHelper.writeLog(new DynamicObject[] { empStrategyUpList.get(0) },
						queryStrategyDyList, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, false));
	}

	/**
	 * 批量更新组织策略上下阶的内容
	 * 
	 * @param orgStrategyUpList 组织策略上下阶列表
	 * @param orgTeamId 需要更新的组织ID
	 */
	protected static void batchUpdateOrgStrategy(List<DynamicObject> orgStrategyUpList, Long orgTeamId) {
		if (ObjectUtils.isEmpty(orgStrategyUpList)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("batchUpdateOrgStrategy assignOrgStrategyUpList is empty,orgTeamId=" + orgTeamId);
			}
			return;
		}
		// Same order as the employee variant: read the old org strategy, save, sync with "org",
		// then log asynchronously.
		DynamicObject[] queryStrategyDyList = StrategyServiceHelper.getOrgStrategyListByOrgIds(new Long[] { orgTeamId });
		ORG_STRATEGY_HELPER.save(orgStrategyUpList.toArray(new DynamicObject[0]));
		StrategyServiceHelper.sysnSubOrgStrategy(queryStrategyDyList[0], orgStrategyUpList.get(0), "org");
		ThreadPools.executeOnce(
				"kd.hr.hrcs.bussiness.service.StrategyServiceHelper.batchUpdateOrgStrategy",
				() -> StrategyLogServiceHelper.writeLog(new DynamicObject[] { orgStrategyUpList.get(0) },
						queryStrategyDyList, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, false));
	}

	/**
	 * For each employee strategy of the old organisations, creates a new strategy for the matching
	 * new organisation. The copy gets new global ids for the header and every entry, and each
	 * entry's sourceentry is set to the new header id.
	 */
	protected static void copyEmpStrategyByOrg(Map<Long, DynamicObject> map) {
		List<Object> beforeBillOfOrgList = new ArrayList<>(map.keySet());
		DynamicObject[] oldEmpStrategyByOrgList = StrategyServiceHelper
				.getEmpStrategyAllFieldsByOrgList(beforeBillOfOrgList);
		DynamicObjectCollection strategyColl = new DynamicObjectCollection();
		for (DynamicObject dynamicObject : oldEmpStrategyByOrgList) {
			// The data is copied into a new object of the same type, so the loaded original stays
			// unchanged.
			DynamicObject curStrategyDy = new DynamicObject(dynamicObject.getDynamicObjectType());
			HRDynamicObjectUtils.copy(dynamicObject, curStrategyDy);
			long strategyId = DBServiceHelper.genGlobalLongId();
			// 修改主表数据，子表变更源组织和继承组织
			curStrategyDy.set("id", strategyId);
			DynamicObject newOrgDynamicObj = map.get(dynamicObject.get(FIELD_ORGTEAM_ID));
			Date date = newOrgDynamicObj.getDate(FIELD_EFFECT_DATE);
			// The new strategy belongs to the new organisation's admin org, and its effective date
			// is that organisation's effectdate.
			curStrategyDy.set("orgteam", newOrgDynamicObj.get(FIELD_ADMINORG));
			curStrategyDy.set("effdt", date);
			// The header is adjusted before the entries, but each entry is adjusted from its own
			// entrydefstrategy, so a type "4" header and its type "4" entries are converted
			// independently.
			handleMainByStrageType(curStrategyDy, newOrgDynamicObj);
			// 修改子表信息
			DynamicObjectCollection dynamicObjectCollection = curStrategyDy.getDynamicObjectCollection("entryentity");
			for (DynamicObject strategyEntryDy : dynamicObjectCollection) {
				long entryId = DBServiceHelper.genGlobalLongId();
				// This reads the id set just above, so sourceentry always equals the new header
				// id, never the source header id.
				Long strategyDyId = curStrategyDy.getLong("id");
				strategyEntryDy.set("id", entryId);
				strategyEntryDy.set("sourceentry", strategyDyId);
				strategyEntryDy.set("entryorgteam", newOrgDynamicObj.get(FIELD_ADMINORG));
				// Both the reference and its _id column are written, and the same holds for every
				// inherited and source organisation set below.
				strategyEntryDy.set("entryorgteam_id",
						HistoryEntityUtils.getDynamicObjectFieldId(newOrgDynamicObj, FIELD_ADMINORG));
				strategyEntryDy.set("entryeffdt", date);
				handleEntryByStragyType(newOrgDynamicObj, strategyEntryDy);
			}
			curStrategyDy.set("entryentity", dynamicObjectCollection);
			strategyColl.add(curStrategyDy);
		}
		// addEmpStrategyHisByList is called with "0" only when at least one strategy was copied.
		if (strategyColl.size() > 0) {
			StrategyServiceHelper.addEmpStrategyHisByList(strategyColl.toArray(new DynamicObject[0]),
					"0");
		}
	}

	private static void handleEntryByStragyType(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		// The entry's own strategy definition chooses the rule, independent of the header's type;
		// a null strategytype would end the switch with NullPointerException.
		DynamicObject entryStrategy = strategyEntryDy.getDynamicObject("entrydefstrategy");
		switch (entryStrategy.getString("strategytype")) {
		// 继承父级组织
		case "0":
			handleSameParentStrategy(newOrgDy, strategyEntryDy);
			break;
		// 继承集团组织
		case "1":
			// 同时更新源组织
			handlSameGroupOrgStrategy(newOrgDy, strategyEntryDy);
			break;
		// 继承同公司组织
		case "2":
			handlSameCompanyOrgStrategy(newOrgDy, strategyEntryDy);
			break;
		// 继承同业务单元组织
		case "3":
			handlSameBizUnitStrategy(newOrgDy, strategyEntryDy);
			break;
		case "4":
			handleSameSpecBizUnit(newOrgDy, strategyEntryDy, entryStrategy);
			break;
		
		default:
			break;
		}
	}

	/**
	 * The new parent becomes both the inherited and the source organisation of the entry.
	 */
	private static void handleSameParentStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		// 继承
		strategyEntryDy.set("entryinheritedorg", newOrgDy.get(FIELD_PARENT));
		strategyEntryDy.set("entrysourceorg", newOrgDy.get(FIELD_PARENT));
		strategyEntryDy.set("entryinheritedorg_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_PARENT));
		strategyEntryDy.set("entrysourceorg_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_PARENT));
	}

	/**
	 * Starts with the admin-org values and then, when the haos service resolves a company for the
	 * new parent, points all four fields at that company. With no company found, the entry keeps
	 * the admin org.
	 */
	private static void handlSameGroupOrgStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		handlSameBizUnitStrategy(newOrgDy, strategyEntryDy);
		DynamicObject groupDy = (DynamicObject)HRMServiceHelper.invokeHRMPService("haos","IHAOSService","getCompanyByAdminOrgId",new Object[] {HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_PARENT),true});
		// 集团组织继承所属公司id
		if(groupDy != null) {
			strategyEntryDy.set("entryinheritedorg", groupDy.get("id"));
			strategyEntryDy.set("entrysourceorg", groupDy.get("id"));
			strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(groupDy,"id"));
			strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(groupDy,"id"));
		}
	}

	/**
	 * The new organisation's company becomes both the inherited and the source organisation.
	 */
	private static void handlSameCompanyOrgStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		strategyEntryDy.set("entryinheritedorg", newOrgDy.get(FIELD_COMPANY));
		strategyEntryDy.set("entrysourceorg", newOrgDy.get(FIELD_COMPANY));
		strategyEntryDy.set("entryinheritedorg_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_COMPANY));
		strategyEntryDy.set("entrysourceorg_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_COMPANY));
	}

	/**
	 * The new organisation's admin org becomes both the inherited and the source organisation; the
	 * group and type "4" handlers reuse this method.
	 */
	private static void handlSameBizUnitStrategy(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
		strategyEntryDy.set("entryinheritedorg", newOrgDy.get(FIELD_ADMINORG));
		strategyEntryDy.set("entrysourceorg", newOrgDy.get(FIELD_ADMINORG));
		strategyEntryDy.set("entryinheritedorg_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_ADMINORG));
		strategyEntryDy.set("entrysourceorg_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_ADMINORG));
	}

	/**
	 * The type "3" definition for the same business field replaces the entry's definition, which
	 * is then filled in like a same-business-unit entry.
	 */
	private static void handleSameSpecBizUnit(DynamicObject newOrgDy, DynamicObject strategyEntryDy,DynamicObject entryStrategy) {
		DynamicObject stragyDy = StrategyServiceHelper.getStrategyTypeByBussinessfieldAndNumber(entryStrategy.getLong("bussinessfield.id"), "3");
		strategyEntryDy.set("entrydefstrategy", stragyDy);
		strategyEntryDy.set("entrydefstrategy_id", HistoryEntityUtils.getDynamicObjectFieldId(stragyDy,"id"));
		handlSameBizUnitStrategy(newOrgDy, strategyEntryDy);
	}

	/**
	 * Mirrors copyEmpStrategyByOrg for hrcs_orgstrategy rows and ends with addOrgStrategyHisByList
	 * instead.
	 */
	protected static void copyOrgStrategyByOrg(Map<Long, DynamicObject> map) {
		List<Object> beforeBillOfOrgList = new ArrayList<>(map.keySet());
		DynamicObject[] oldOrgStrategyByOrgList = StrategyServiceHelper
				.getOrgStrategyAllFieldsByOrgList(beforeBillOfOrgList);
		DynamicObjectCollection strategyColl = new DynamicObjectCollection();
		for (DynamicObject dynamicObject : oldOrgStrategyByOrgList) {
			DynamicObject curStrategyDy = new DynamicObject(dynamicObject.getDynamicObjectType());
			HRDynamicObjectUtils.copy(dynamicObject, curStrategyDy);
			// 变更id
			long strategyId = DBServiceHelper.genGlobalLongId();
			DynamicObject newOrgDy = map.get(dynamicObject.get(FIELD_ORGTEAM_ID));
			Date date = newOrgDy.getDate(FIELD_EFFECT_DATE);
			// 修改主表数据，子表变更源组织和继承组织
			curStrategyDy.set("id", strategyId);
			curStrategyDy.set("orgteam", newOrgDy.get(FIELD_ADMINORG));
			curStrategyDy.set("effdt", date);
			handleMainByStrageType(curStrategyDy, newOrgDy);
			// 修改子表信息
			DynamicObjectCollection dynamicObjectCollection = curStrategyDy.getDynamicObjectCollection("entryentity");
			for (DynamicObject strategyEntryDy : dynamicObjectCollection) {
				// 变更id
				long entryId = DBServiceHelper.genGlobalLongId();
				Long strategyDyId = curStrategyDy.getLong("id");
				strategyEntryDy.set("id", entryId);
				strategyEntryDy.set("sourceentry", strategyDyId);
				strategyEntryDy.set("entryorgteam", newOrgDy.get(FIELD_ADMINORG));
				strategyEntryDy.set("entryorgteam_id", HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy,FIELD_ADMINORG));
				strategyEntryDy.set("entryeffdt", date);
				handleEntryByStragyType(newOrgDy, strategyEntryDy);
			}
			curStrategyDy.set("entryentity", dynamicObjectCollection);
			strategyColl.add(curStrategyDy);
		}
		if (strategyColl.size() > 0) {
			StrategyServiceHelper.addOrgStrategyHisByList(strategyColl.toArray(new DynamicObject[0]),"0");
		}

	}

	/**
	 * Organisation strategies are copied before employee strategies, and both use the same map.
	 */
	protected static void copyStrategyByOrg(Map<Long, DynamicObject> map) {
		copyOrgStrategyByOrg(map);
		copyEmpStrategyByOrg(map);
	}

	/**
	 * 启用组织策略
	 * @param hasAdminOrgList
	 */
	protected static void enableOrgStrategy(List<DynamicObject> hasAdminOrgList) {
		// A null or empty list returns before any query is made.
		if (ObjectUtils.isEmpty(hasAdminOrgList)) {
			return;
		}
		// Only each organisation's id is used, and duplicates collapse in the set.
		Set<Long> adminOrgIds = hasAdminOrgList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		doEnableOrgStrategy(adminOrgIds);
	}

	/**
	 * Finds the disabled (enable "0") org and employee strategies of the given organisations. It
	 * sets headers to enable "1" and status "C", sets entries to enable "1" with change type "0",
	 * saves each kind in one batch, and logs ORG_ENABLE with the same array as both old and new
	 * state.
	 */
	public static void doEnableOrgStrategy(Set<Long> adminOrgIds) {
		// Both filters are shared by the org and employee queries.
		QFilter orgFilter = new QFilter(FIELD_ORGTEAM_ID, QCP.in, adminOrgIds);
		QFilter disabledFilter = new QFilter("enable", QCP.equals,
				"0");
		// Only the listed fields are loaded; the save and the log below work with just these
		// properties.
		DynamicObject[] hasSetOrgStrategyList = ORG_STRATEGY_HELPER.query(
				"id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield," + " entryentity.strategyentrytype,entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy,"
						+ " defstrategytype,entryentity.entrychangetype", new QFilter[] { orgFilter, disabledFilter });
		if (hasSetOrgStrategyList.length > 0) {
			Stream.of(hasSetOrgStrategyList).forEach(dy -> {
				dy.set("status", "C");
				dy.set("enable", "1");
				DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					dynamicObject.set(FIELD_ENTRY_ENABLE, "1");
					dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
				}
			});
			ORG_STRATEGY_HELPER.save(hasSetOrgStrategyList);
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.doEnableOrgStrategy.org",
					() -> StrategyLogServiceHelper.writeLog(hasSetOrgStrategyList, hasSetOrgStrategyList,
							StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false));
		}
		// Employee strategies get the same treatment as org strategies, with their own save and
		// log task.
		DynamicObject[] hasSetEmpStrategyList = EMP_STRATEGY_HELPER.query(
				"id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield,"
						+ " entryentity.strategyentrytype,entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy,"
						+ " defstrategytype,entryentity.entrychangetype", new QFilter[] { orgFilter, disabledFilter });
		if (hasSetEmpStrategyList.length > 0) {
			Stream.of(hasSetEmpStrategyList).forEach(dy -> {
				dy.set("enable", "1");
				dy.set("status", "C");
				DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					dynamicObject.set(FIELD_ENTRY_ENABLE, "1");
					dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
				}
			});
			EMP_STRATEGY_HELPER.save(hasSetEmpStrategyList);
			ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.doEnableOrgStrategy.emp",
					() -> StrategyLogServiceHelper.writeLog(hasSetEmpStrategyList, hasSetEmpStrategyList,
							StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false));
		}
	}

	/**
	 * 更新策略时找出所有子组织
	 * @param strategyTye  策略主数据类型
	 * @param strategyEntryEntity 新策略
	 * @param oldBussinessFieldId 旧策略依据业务字段
	 * @return
	 */
	protected static List<Long[]> getChildStrategyEntrysDys(String strategyTye,DynamicObject strategyEntryEntity,Long oldBussinessFieldId) {
		List<Long[]> childStrategyEntrysDysHolder = Lists.newArrayListWithExpectedSize(16);
		// 获取下级源组织id
		if(isSourceOrg(strategyEntryEntity)) {
			// When the entry is its own source organisation, the lookup by source organisation and
			// business field in StrategyServiceHelper replaces the preallocated list.
			Long oldSourceOrgId = strategyEntryEntity.getLong("entrysourceorg.id");
			if(LOGGER.isInfoEnabled()) {
				LOGGER.info("StrategyHandleServiceHelper.getChildStrategyEntrysDys(),isSourceOrg oldSourceOrgId:{}",oldSourceOrgId);
			}
			// In this branch "emp" selects employee entries and every other value selects org
			// entries.
			if(strategyTye.equals("emp")) {
				// 通过源组织id和业务字段，查询人员策略分录
				childStrategyEntrysDysHolder = StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField(oldSourceOrgId, oldBussinessFieldId);
			}else {
				// 通过源组织id和业务字段，查询组织策略分录
				childStrategyEntrysDysHolder = StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField(oldSourceOrgId, oldBussinessFieldId);
			}
		}else {
            //查询组织id下面的所有子组织id
    		long orgId = strategyEntryEntity.getLong("entryorgteam.id");
    		// Looks up the organisation's current structure row in the admin-org structure
    		// project; its long number is the prefix shared by the whole subtree.
    		QFilter orgIdFilter = new QFilter("adminorg.id", QCP.equals, orgId);
    		QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
    		currentVersionFilter.and("structproject", QCP.equals, ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
    		DynamicObject orgStruct = new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalOne("structlongnumber",new QFilter[] {orgIdFilter,currentVersionFilter});
    		// Returns null, not an empty list, when the organisation has no current structure row,
    		// so callers must check for null.
    		if(orgStruct == null) {
    			return null;
    		}
    		String longNumber = orgStruct.getString("structlongnumber");
    		// A LIKE on the long number followed by % matches the organisation itself and every
    		// descendant; the structproject condition attached to currentVersionFilter still
    		// applies.
    		QFilter tempFilter = new QFilter("structlongnumber", QCP.like, longNumber + "%");
    		QFilter[] filters = new QFilter[]{tempFilter, currentVersionFilter};
    		DynamicObjectCollection dyColl = new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalCollection("adminorg.id",filters);
    		// childrenOrg also contains orgId itself, because its own long number matches the
    		// prefix.
    		List<Long> childrenOrg = dyColl.stream().map(dy -> dy.getLong(0)).collect(Collectors.toList());
    		HRBaseServiceHelper serviceHelper;
    		// Here "org" selects org entries and every other value selects employee entries.
    		if ("org".equals(strategyTye)) {
    			serviceHelper = new HRBaseServiceHelper("hrcs_orgstrentry");
    		} else {
    			serviceHelper = new HRBaseServiceHelper("hrcs_empstrentry");
    		}
    		Long oldSourceOrgId = strategyEntryEntity.getLong("entrysourceorg.id");
    		// Candidates must share the entry's old source organisation and its business type, and
    		// must belong to an organisation in the subtree.
    		Long bussunessTypeId = strategyEntryEntity.getLong("bussinessfield.bussinesstype.id");
            QFilter qFilter = new QFilter("sourceorg", QCP.equals, oldSourceOrgId);
            qFilter.and("bussinessfield.bussinesstype.id", QCP.equals, bussunessTypeId);
            qFilter.and("orgteam", QCP.in, childrenOrg);

            // Columns are read by position below: 0 is the entry id, 1 is orgteam, 2 is
            // inheritedorg.
            DataSet dataSet = serviceHelper.queryDataSet("StrategyHandleServiceHelper.getChildStrategyEntrysDys_query", "id,orgteam,inheritedorg", new QFilter[]{qFilter});
            HashMap<Long,Long> allOrgIdsMap = Maps.newHashMap();
            HashMap<Long,Long> allEntryIdsMap = Maps.newHashMap();
            HashSet<Long> excludedOrgIds  = Sets.newHashSet();
			for(;dataSet.hasNext();) {
				Row row = dataSet.next();
				Long inheritedOrg = row.getLong(2);
				Long orgTeam = row.getLong(1);
				// A descendant that inherits from an organisation outside the subtree marks that
				// outside organisation as excluded; orgId's own row never adds to the set.
				if(orgId != orgTeam.longValue() && !childrenOrg.contains(inheritedOrg)){
					excludedOrgIds.add(inheritedOrg);
				}
				// Both maps are keyed by organisation, so a later row for the same organisation
				// replaces an earlier one.
				allOrgIdsMap.put(orgTeam,inheritedOrg);
				allEntryIdsMap.put(orgTeam,row.getLong(0));
			}
            dataSet.close();
			// orgId is taken out before pruning so it can never be removed, then put back.
			// Example: B inherits from X outside the subtree and C inherits from B; X is excluded,
			// the first round drops B, the next round drops C.
			if (excludedOrgIds.size() > 0){
				Long remove = allOrgIdsMap.remove(orgId);
				excludedOrg(allOrgIdsMap,allEntryIdsMap,excludedOrgIds);
				allOrgIdsMap.put(orgId,remove);//放回不能删除的自己
			}
            // The entry ids found so far are extended by the recursive inheritance search, less
            // the organisation's own entry, and then become the id filter for the final query.
            Set<Long> allEntryIds = new HashSet<>(allEntryIdsMap.values());
			getStrategyEntryByInheritedOrg(serviceHelper,allOrgIdsMap.keySet(),bussunessTypeId,allEntryIds);
			allEntryIds.remove(allEntryIdsMap.get(orgId));
			// Each row found becomes a pair of entry id and organisation id in the returned list.
			DataSet totalDataSet = serviceHelper.queryDataSet("StrategyHandleServiceHelper.getChildStrategyEntrysDys_total_query", "id,orgteam", new QFilter[]{new QFilter("id", QCP.in, allEntryIds)});
			for (;totalDataSet.hasNext();){
				Row row = totalDataSet.next();
				childStrategyEntrysDysHolder.add(new Long[]{row.getLong(0),row.getLong(1)});
			}
			totalDataSet.close();
		}
		return childStrategyEntrysDysHolder;
	}

	/**
	 * Removes from both maps every organisation whose inherited organisation is in the excluded
	 * set. It then repeats with the removed organisations as the new excluded set, and stops once
	 * a round removes nothing; every round that continues shrinks the finite map.
	 */
	private static  void  excludedOrg(Map<Long,Long>  allOrgIds,HashMap<Long,Long>  allEntryIdsMap,Set<Long>  excludedOrgIds){
		Set<Long> set = allOrgIds.entrySet().stream().filter(entry -> excludedOrgIds.contains(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
		if(set.size() > 0) {
			allOrgIds.keySet().removeAll(set);
			allEntryIdsMap.keySet().removeAll(set);
			excludedOrg(allOrgIds,allEntryIdsMap,set);
		}
	}
	/**
	 * Walks the inheritance chain breadth-first. Each round finds entries of the given business
	 * type that inherit from any organisation in the set, adds ids not seen before to allOrgIds,
	 * and feeds their orgteam into the next round until a round finds nothing new. The
	 * bussinessFieldId parameter is compared with bussinessfield.bussinesstype.id.
	 */
	protected static void getStrategyEntryByInheritedOrg(HRBaseServiceHelper serviceHelper,Set<Long> inheritedOrgId,Long bussinessFieldId,Set<Long> allOrgIds){
		QFilter entryInhFilter = new QFilter("inheritedorg.id",QCP.in, inheritedOrgId);
		QFilter bussinessFieldFilter = new QFilter("bussinessfield.bussinesstype.id", QCP.equals, bussinessFieldId);
		DataSet dataSet = serviceHelper.queryDataSet("StrategyHandleServiceHelper.getStrategyEntryByInheritedOrg_query", "id,orgteam", new QFilter[]{entryInhFilter, bussinessFieldFilter});
		HashSet<Long> collect = Sets.newHashSet();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			// Already-seen ids are skipped, so an inheritance cycle cannot make the recursion
			// repeat forever.
			if (!allOrgIds.contains(row.getLong(0))){
				allOrgIds.add(row.getLong(0));
				collect.add(row.getLong(1));
			}
		}
		dataSet.close();
		if(collect.size() > 0) {
			getStrategyEntryByInheritedOrg(serviceHelper,collect,bussinessFieldId,allOrgIds);
		}
	}
	private static boolean isSourceOrg(DynamicObject stratgyEntry) {
		// Both getLong calls return primitive longs, so == compares the id values.
		return stratgyEntry.getLong("entryorgteam.id") == stratgyEntry.getLong("entrysourceorg.id");
	}

	/**
	 * 新增组织时生成子表数据并设置主表
	 * @param orgDy 新增的组织
	 * @param type 组织: 0 人员: 1
	 * @param serviceHelper BD服务类
	 * @param strategyDy 策略主表
	 * @param parentStrategy 父组织策略主表
	 * @param bussType2HROrgMap  根据业务单元查人力组织
	 * @param businessTypeRelaMap 业务字段关联id和业务字段类型映射列表
	 * @param allFieldDys 所有策略数据
	 * @param strategyTypeList 业务字段关联id和它下面的策略类型映射列表
	 * @param isRootOrg 是否是根组织
	 * @return 策略entry集合
	 */
	protected static DynamicObjectCollection setEntryByColl(DynamicObject orgDy, String type,HRBaseServiceHelper serviceHelper,DynamicObject strategyDy
			,DynamicObject parentStrategy,Map<Long, List<Long>> bussType2HROrgMap,Map<Long, Long> businessTypeRelaMap,Map<String, List<DynamicObject>> allFieldDys,Map<Long, Map<String, List<DynamicObject>>> strategyTypeList,boolean isRootOrg) {
		// Records which branch the entries took: "1" means the organisation is its own HR
		// organisation, "2" means it inherits from the parent. The header settings at the end
		// depend on which values occurred.
		Set<String> flag = new HashSet<>(2);
		boolean isEmpType = "1".equals(type);
		int seq = 1;
		// These keys select a strategy definition from each business field's type map and from
		// allFieldDys.
		String strategyTypeKey = isEmpType ? "empCurRelatedHROrg" : "orgCurRelatedHROrg";
		String sameParentKey = isEmpType ? "empSameParent" : "orgSameParent";
		// The entry collection is created empty from strategyDy's entryentity property and
		// returned, not attached here.
		DynamicObjectCollection entryColl = serviceHelper.generateEmptyEntryCollection(strategyDy, "entryentity");
		Map<Long,List<DynamicObject>> parentEntryCollectMap = null;
		if(parentStrategy != null){
			DynamicObjectCollection parentEntryColl = parentStrategy.getDynamicObjectCollection("entryentity");
			// Parent entries are grouped by business field id; when bussinessfield.id reads 0, the
			// plain bussinessfield value is used as the key.
			parentEntryCollectMap = parentEntryColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id") == 0 ? dy.getLong("bussinessfield") : dy.getLong("bussinessfield.id")));
		}
		// One entry is created for each business field relation id in strategyTypeList, each with
		// a new global id and the current time as its effective date.
		for(Map.Entry<Long, Map<String, List<DynamicObject>>> entry : strategyTypeList.entrySet()){
			Long businessTypeRelaId = entry.getKey();
			DynamicObject strategyEntryDy = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
			strategyEntryDy.set("id", DBServiceHelper.genGlobalLongId());
			strategyEntryDy.set("entryorgteam", orgDy);
			strategyEntryDy.set("entryeffdt", new Date());
			strategyEntryDy.set("strategyentrytype","0");
			// 分录启用状态与主表保持一致
			strategyEntryDy.set("entryenable", strategyDy.get("enable"));
			strategyEntryDy.set("bussinessfield", businessTypeRelaId);
			strategyEntryDy.set("seq",seq++);
			// Relation id is mapped to business type, and business type to HR organisation ids; a
			// missing mapping at either step gives null, which counts as "not an HR organisation".
			List<Long> hrOrgIds = bussType2HROrgMap.get(businessTypeRelaMap.get(businessTypeRelaId));
			//非根组织且不是该业务字段的人力组织时，继承父组织
			if(!isRootOrg && (hrOrgIds == null || !hrOrgIds.contains(orgDy.getLong("id")))){
				flag.add("2");
                //将父组织的分录数据存储到新组织的分录数据中
                if(parentEntryCollectMap!=null){
                    // If the parent has no entry for this business field, only an error is logged:
                    // hrbu, source and inherited organisation stay unset, but the same-parent
                    // definition is still assigned.
                    List<DynamicObject> dynamicObjects = parentEntryCollectMap.get(businessTypeRelaId);
                    if(Objects.isNull(dynamicObjects)){
                        LOGGER.error("StrategyHandleServiceHelper.setEntryByColl() parentEntryCollectMap:{},businessTypeRelaId:{}",parentEntryCollectMap,businessTypeRelaId);
                    }else {
                        DynamicObject parentDy = dynamicObjects.get(0);
                        strategyEntryDy.set("entryhrbu", parentDy.get("entryhrbu"));
                        // The source organisation copies the parent entry's entryhrbu, while the
                        // inherited organisation is the parent entry's own organisation.
                        strategyEntryDy.set("entrysourceorg", parentDy.get("entryhrbu"));
                        strategyEntryDy.set("entryinheritedorg", parentDy.get("entryorgteam"));
                    }
                }
                // The same-parent list for this business field must exist and be non-empty; its
                // first definition is used.
                strategyEntryDy.set("entrydefstrategy", entry.getValue().get(sameParentKey).get(0));

			}else{// 当前组织即人力组织
				flag.add("1");
				// The organisation is its own HR organisation, source and inherited organisation.
				strategyEntryDy.set("entryhrbu", orgDy);
				strategyEntryDy.set("entrysourceorg", orgDy);
				strategyEntryDy.set("entryinheritedorg", orgDy);
				strategyEntryDy.set("entrydefstrategy", entry.getValue().get(strategyTypeKey).get(0));
			}
			entryColl.add(strategyEntryDy);
		}
		// Example: if all entries were "1", the header points at the organisation itself with the
		// cur-related-HR-org definition. If all were "2", it takes the parent's hrbu and
		// sourceorg, inherits from the organisation's parent and uses the same-parent definition.
		// In a mixed case, or when strategyTypeList is empty, only hrbu and sourceorg come from
		// the parent.
		if(flag.size()==1 && flag.contains("1")){
			strategyDy.set("hrbu", orgDy);
			strategyDy.set("sourceorg", orgDy);
			strategyDy.set("inheritedorg",orgDy);
			strategyDy.set("defstrategytype",allFieldDys.get(strategyTypeKey).get(0));
		}else{
			if(parentStrategy != null){
				// hrbu is set from the parent's id, while sourceorg is set from the parent's
				// object.
				strategyDy.set("hrbu",parentStrategy.getLong("hrbu.id"));
				strategyDy.set("sourceorg",parentStrategy.getDynamicObject("sourceorg"));
			}
			if(flag.size()==1){//全部业务字段都不是人力组织
				strategyDy.set("inheritedorg", orgDy.getDynamicObject("parent"));
				strategyDy.set("defstrategytype",allFieldDys.get(sameParentKey).get(0));
			}
		}
		return entryColl;
	}

	/**
	 * 初始化声明主表其他共有字段的值
	 * @param orgDy 组织
	 * @param serviceHelper 服务工具类
	 * @param userId 操作人
	 * @param orgIdToEnableMap 组织id与组织是否启用映射
	 * @return 策略主表
	 */
	protected static DynamicObject setCommonFieldStrategyByNewOrg(DynamicObject orgDy,HRBaseServiceHelper serviceHelper,long userId, Map<Long, String> orgIdToEnableMap) {
		// A new header whose masterid equals its freshly generated id, with creator and modifier
		// both set to userId.
		DynamicObject strategyDy = serviceHelper.generateEmptyDynamicObject();
		Date nowDate = new Date();
		long id = DBServiceHelper.genGlobalLongId();
		strategyDy.set("id", id);
		strategyDy.set("masterid",id);
		strategyDy.set("createtime",nowDate);
		strategyDy.set("creator",userId);
		strategyDy.set("modifytime",nowDate);
		strategyDy.set("modifier",userId);
		// Organisations missing from orgIdToEnableMap default to enabled ("1").
		strategyDy.set("enable", orgIdToEnableMap.getOrDefault(orgDy.getLong("id"),"1"));
		strategyDy.set("status", "C");
		strategyDy.set("orgteam",orgDy);
		return strategyDy;
	}

	/**
	 * 对比变更前后的策略分录，收集变更的字段
	 *
	 * @param oldStrategyEntityMap 变更前策略map
	 * @param newStrategyEntityMap 变更后策略map
	 * @param businessFieldChangeListMap 变更后属性的业务字段集合（不同法人才需要）
	 * @param hrbuChangedStrategyEntities 人力组织变更的策略分录集合
	 * @param strategyTye 策略类型
	 * @param changeInfoList 变更信息集合
	 */
	protected static void getChangeStrategyEntitys(Map<Long, DynamicObject> oldStrategyEntityMap,
			Map<Long, DynamicObject> newStrategyEntityMap, Map<Long,List<String>> businessFieldChangeListMap, List<DynamicObject> hrbuChangedStrategyEntities,String strategyTye,Map<Long,List<StrategyChangeInfo>> changeInfoList) {
		// Every key of the old map must also be in newStrategyEntityMap, because the new object is
		// dereferenced without a check.
		for (Map.Entry<Long, DynamicObject> entry : oldStrategyEntityMap.entrySet()) {
			List<String> changeFieldList = Lists.newArrayListWithExpectedSize(2);
			DynamicObject oldDynamicObject = oldStrategyEntityMap.get(entry.getKey());
			DynamicObject newDynamicObject = newStrategyEntityMap.get(entry.getKey());
			// 对比人力组织或源组织的id，一方不同就是被修改了
			long oldHrbuId = oldDynamicObject.getLong("entryhrbu.id");
			long oldSourceOrgId = oldDynamicObject.getLong("entrysourceorg.id");
			long newHrbuId = newDynamicObject.getLong("entryhrbu.id");
			long newSourceOrgId = newDynamicObject.getLong("entrysourceorg.id");
			// An HR-organisation change adds the new entry to hrbuChangedStrategyEntities and
			// records a StrategyChangeInfo keyed by business type id. The put replaces any earlier
			// list, so two changed entries of the same business type leave only the second.
			if (oldHrbuId != newHrbuId) {
				// 找到改动的字段
				changeFieldList.add("entryhrbu");
				hrbuChangedStrategyEntities.add(newStrategyEntityMap.get(entry.getKey()));
				List<StrategyChangeInfo> changeInfo = Lists.newArrayListWithExpectedSize(16);
				long bussinessFieldId = oldDynamicObject.getLong("bussinessfield.bussinesstype.id");
				changeInfo.add(new StrategyChangeInfo(strategyTye,oldDynamicObject.getLong("entryorgteam.id"),bussinessFieldId,oldHrbuId,newHrbuId));
				changeInfoList.put(bussinessFieldId,changeInfo);
			}
			if (oldSourceOrgId != newSourceOrgId) {
				// 找到改动的字段
				changeFieldList.add("entrysourceorg");
			}
			// Every old entry gets a map value keyed by its business field id, as an empty list
			// when nothing changed; a later entry with the same business field replaces an earlier
			// one.
			businessFieldChangeListMap.put(oldStrategyEntityMap.get(entry.getKey()).getLong("bussinessfield.id"),
					changeFieldList);
		}
	}

	/**
	 * 按上级组织策略调整分录的上下阶
	 * @param dyc
	 * @param parentDyc
	 * @param list
	 */
	protected static void setStrategyDyUpList(DynamicObject dyc, DynamicObject parentDyc, List<DynamicObject> list) {
		// One timestamp is shared by every entry this call updates.
		Date date = new Date();
		DynamicObjectCollection dycCollection = dyc.getDynamicObjectCollection("entryentity");

		DynamicObjectCollection parentDycCollection = parentDyc.getDynamicObjectCollection("entryentity");
		boolean flag = false;
		// For each entry, the first parent entry with the same business field that passes the copy
		// check ends the inner loop.
		for (DynamicObject dy : dycCollection) {
			Long bussinessTypeId = dy.getLong("bussinessfield.id");
			Long strategyId = dy.getLong("entrydefstrategy.id");
			for (DynamicObject parentDy : parentDycCollection) {
				Long parentBizTypeId = parentDy.getLong("bussinessfield.id");
				if (isSuccessSetStrategyUpFileldDy(date, dy, bussinessTypeId, strategyId, parentDy, parentBizTypeId)){
					break;
				}
			}
			// Independent of that match, entries with no definition, or with type "3" or "5", keep
			// their inherited organisation. All others take the parent strategy's organisation and
			// mark the header for the result list.
			DynamicObject strategyDy = dy.getDynamicObject("entrydefstrategy");
			if (ObjectUtils.isEmpty(strategyDy)) {
				continue;
			}
			String strategyType = strategyDy.getString("strategytype");
			if (HRStringUtils.equals(strategyType, "3")
					|| HRStringUtils.equals(strategyType, "5")) {
				continue;
			}
			Long entryinheritedorgId = parentDyc.getLong(FIELD_ORGTEAM_ID);
			dy.set("entryinheritedorg", entryinheritedorgId);
			flag = true;
		}
		// dyc is added at most once; copying hrbu alone without changing an inherited organisation
		// does not add it.
		if (flag) {
			list.add(dyc);
		}
	}

	private static boolean isSuccessSetStrategyUpFileldDy(Date date, DynamicObject dy, Long bussinessTypeId, Long strategyId, DynamicObject parentDy, Long parentBizTypeId) {
		// Copies only when the business field ids are equal and the entry's strategy id is in
		// StrategyServiceHelper.ORG_STRATEGY_BIZ_TYPE_LIST; returning true stops the caller's
		// search.
		if (parentBizTypeId.compareTo(bussinessTypeId) == 0
                && StrategyServiceHelper.ORG_STRATEGY_BIZ_TYPE_LIST.contains(strategyId)) {
            // 人力组织相关维度的策略按上级组织的同拷贝，更改生效日期和变更类型
            dy.set("entryhrbu", parentDy.get("entryhrbu"));
            dy.set("entrysourceorg", parentDy.get("entrysourceorg"));
            dy.set("entrychangetype", "0");
            dy.set("entryeffdt", date);
            return true;
        }
		return false;
	}

	/**
	 * 反射调用取不同人力组织源组织和继承组织
	 * Map<Long, Map<String, Object>> 组织id与人力组织、源组织或继承组织的映射
	 * @param clazzName
	 * @param strategyTypeDy
	 * @param orgIdList
	 * @param objectType
	 * @param isAllField
	 * @return
	 */
	protected static Map<Long, Map<String, Object>> invokeStrategyType(String clazzName,DynamicObject strategyTypeDy,List<Long> orgIdList,String objectType,Boolean isAllField) {
		// Loads clazzName, creates it with its no-argument constructor, and calls a public
		// setResultMap(DynamicObject, List, String, Boolean) on it. Every caught failure is logged
		// and returns null; exceptions thrown inside setResultMap arrive wrapped in
		// InvocationTargetException, and the cast of the result is unchecked.
		String errMsg = "StrategyServiceHelper invoke Class error :";
		try {
			Class clazz = Class.forName(clazzName);
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("setResultMap", DynamicObject.class,List.class,String.class,Boolean.class);
			return (Map<Long, Map<String, Object>>)method.invoke(instance,strategyTypeDy,orgIdList,objectType,isAllField);
		} catch (ClassNotFoundException e) {
			LOGGER.error("ClassNotFoundException:" + errMsg + e);
		} catch (InstantiationException e) {
			LOGGER.error("InstantiationException:" + errMsg + e);
		} catch (IllegalAccessException e) {
			LOGGER.error("IllegalAccessException:" + errMsg + e);
		} catch (NoSuchMethodException e) {
			LOGGER.error("NoSuchMethodException:" + errMsg + e);
		} catch (SecurityException e) {
			LOGGER.error("SecurityException:" + errMsg + e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("IllegalArgumentException:" + errMsg + e);
		} catch (InvocationTargetException e) {
			LOGGER.error("InvocationTargetException:" + errMsg + e);
		}
		return null;
	}

	/**
	 * 按业务字段查找策略,找到则返回其人力组织,否则返回兜底默认策略
	 * @param StrategyEntryDys
	 * @param bussinessFieldRelId
	 * @return
	 */
	protected static Map<String, Object> getHrbuReturnMap(DynamicObject[]  StrategyEntryDys,Long bussinessFieldRelId) {
		// Returns the first entry whose business field equals bussinessFieldRelId, marked
		// "sourceentry". Otherwise it returns defResult, which each non-matching entry overwrites.
		// Example: for fields 5, 7, 9, a search for 7 returns the 7 entry, while a search for 8
		// returns the 9 entry marked "defStrategy". A null array gives an empty map, and so does
		// an empty array.
		Map<String, Object> result = new HashMap<>();
		//兜底默认策略
		Map<String, Object> defResult = new HashMap<>();
		if(null == StrategyEntryDys) {
			return result;
		}
		for(DynamicObject  dy:StrategyEntryDys) {
			Long bussinessFieldId = dy.getLong("bussinessfield.id");
			// bussinessFieldRelId must be non-null, since compareTo is called on it.
			if(bussinessFieldRelId.compareTo(bussinessFieldId) == 0) {
				result.put("type", "sourceentry");
		    	result.put("id", dy.getLong("id"));
		    	//人力组织
		    	result.put("hrbu", dy.getDynamicObject("hrbu"));
		    	break;
			}
			defResult.put("type", "defStrategy");
			defResult.put("id", dy.getLong("id"));
			defResult.put("hrbu", dy.getDynamicObject("hrbu"));
		}
		if(result.size() == 0) {
			return defResult;
		}
		return result;
	}

	/**
	 * 获取组织策略数据,调整该组织的策略上下阶
	 * @param strategyList
	 * @param parentStrategyList
	 * @return
	 */
	protected static List<DynamicObject> getStrategyUpList(DynamicObject[] strategyList,DynamicObject[] parentStrategyList) {
		// Only the first element of each array is used; if either array is null or empty, an empty
		// list is returned and nothing is changed.
		List<DynamicObject> list = new ArrayList<>(1);
		if(ObjectUtils.isEmpty(strategyList) || ObjectUtils.isEmpty(parentStrategyList)) {
			return list;
		}
		DynamicObject dyc = strategyList[0];
		DynamicObject parentDyc = parentStrategyList[0];
		// The header inherits the parent's organisation with change type "0" even when
		// setStrategyDyUpList adds nothing to the list, because dyc is changed in place.
		dyc.set("inheritedorg", parentDyc.get(FIELD_ORGTEAM_ID));
		dyc.set("changetype", "0");
		setStrategyDyUpList(dyc,parentDyc,list);
		return list;
	}

	/**
	 * Builds orgteam equals orgId AND business field equals bussinessFieldRelId AND enable "1" by
	 * chaining onto orgFilter, which is returned.
	 */
	protected static QFilter queryEnableAndDefEntryByBussinessField(Long orgId,Long bussinessFieldRelId){
		QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId );
		QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", QCP.equals, bussinessFieldRelId );
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1" );
		bussinessFieldFilter.and(enableFilter);
		orgFilter.and(bussinessFieldFilter);
		return orgFilter;
	}
	/**
	 * Returns a new mutable list holding the employee business object id first and the org
	 * business object id second.
	 */
	protected static List<Long> initBussinessObjectIdList(){
        List<Long> bussinessObjectIds = new ArrayList<>();
        bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG);
		return bussinessObjectIds;
	}

	/**
	 * 获取行政层级
	 * @param ids
	 * @return
	 */
	public static HashMap<Long, Integer> getOrgLevelMap(Set<Long> ids) {
		// Maps organisation id to administrative level, using only enabled, current-version rows
		// of the two listed structure projects; a later row for the same organisation overwrites
		// an earlier one.
		HashMap<Long, Integer> levelMap = Maps.newHashMapWithExpectedSize(16);
		QFilter qFilter = new QFilter(FIELD_ORGTEAM_ID, QCP.in, ids);
		QFilter hisDataFilter = new QFilter("enable", QCP.equals, '1');
		hisDataFilter.and("iscurrentversion", QCP.equals, '1');
		hisDataFilter.and("structproject", QCP.in, Lists.newArrayList(1010L, 1020L));
		DataSet dataSet = ORG_LEVEL_HELPER.queryDataSet("StrategyServiceHelper.getOrgLevelMap", "orgteam.id,level", new QFilter[]{qFilter, hisDataFilter});
		while (dataSet.hasNext()) {
			Row next = dataSet.next();
			levelMap.put(next.getLong("orgteam.id"),next.getInteger("level"));
		}
		dataSet.close();
		return levelMap;
	}

}
