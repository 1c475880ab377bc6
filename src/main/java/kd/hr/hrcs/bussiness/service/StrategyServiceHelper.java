/*
 * Reads, creates, enables, disables and re-parents HR management strategies for employees
 * (hrcs_empstrategy) and organizations (hrcs_orgstrategy), together with their entry sub-tables,
 * through shared HRBaseServiceHelper instances. It also finds the company-type ancestor of an
 * administrative org with raw SQL over the org structure tables. Writes that span several saves
 * run inside one TX.required handle, which is marked for rollback on failure and always closed in
 * finally. Most writers stamp the entry change type before saving. Audit logs and change messages
 * are queued on ThreadPools.executeOnce tasks only after the save returns. sysnSubOrgStrategy
 * pushes a parent's changed hrbu down to child entries with batched SQL, then syncs project
 * strategy entries and clears the entry cache.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyChangeServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 标准策略公用逻辑工具类
 */
@ExcludeFromJacocoGeneratedReport
public class StrategyServiceHelper {


    // 员工标准策略
    public static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");

    // 组织标准策略
    public static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");

    // 查询分录通用范围
    public static final String STRATEGYBYORGS_QUERY_STR = "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype";

    // 查询子表通用范围
    public static final String STRATEGYENTRY_QUERY_STR = "orgteam, strategy, inheritedorg, hrbu, classname,sourceorg, strategytype, enable, effdt, modifytime, modifier, bussinessfield, strategyentrytype";

    // 查询主表及分录全部字段
    public static final String STRATEGYBYORGS_ALL_FEILDS = "id, number,name,status,creator,modifier,enable,createtime,modifytime,masterid,disabler,disabledate,index,issyspreset,simplename,description,inheritedorg,effdt,defstrategytype,leffdt,sourceorg,hrbu,orgteam,inittype,changetype,effectivedate,entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg,entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield,entryentity.strategyentrytype,entryentity.entrysourceorg, entryentity.entryeffdt,entryentity.entrydefstrategy, entryentity.defstrategytype,entryentity.entrychangetype,entryentity.entryleffdt,entryentity.sourceentry,entryentity.entrystrategy";

    /**
     * Fixed-size list built with Arrays.asList, so calling add or remove on it throws
     * UnsupportedOperationException; the elements are plain Long ids and can be read like any
     * other list.
     */
    protected static final List<Long> ORG_STRATEGY_BIZ_TYPE_LIST = Arrays.asList(1050L, 1010L, 1020L, 1030L, 1040L, 1380L, 1390L, 1400L, 1410L,
            1420L, 1430L, 1440L, 1450L, 1460L, 1980L, 1060L, 1120L, 1180L, 1240L, 1300L, 1360L, 1070L, 1080L, 1090L,
            1100L, 1110L, 1120L, 1470L, 1480L, 1490L, 1500L, 1510L, 1520L, 1530L, 1540L, 1550L, 1560L, 1130L, 1140L,
            1150L, 1160L, 1170L, 1180L, 1570L, 1580L, 1590L, 1600L, 1610L, 1620L, 1630L, 1640L, 1650L, 1660L);

    private static final Log LOGGER = LogFactory.getLog(StrategyServiceHelper.class);

    // 员工策略子表
    private static final HRBaseServiceHelper EMP_STRATEGY_ENTRY_HELPER = new HRBaseServiceHelper("hrcs_empstrentry");

    // 组织策略子表
    private static final HRBaseServiceHelper ORG_STRATEGY_ENTRY_HELPER = new HRBaseServiceHelper("hrcs_orgstrentry");

    /**
     * Helper over haos_adminorgstruct, queried only by getStructOrgByOrgIdList together with the
     * current-version and structure-project filters.
     */
    private static final HRBaseServiceHelper ADMIN_ORG_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");

    // 组织视图
    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    // 标准策略主表
    private static final HRBaseServiceHelper STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_strategy");
    // 人力云
    private static final DBRoute DB_ROUTE_HAOS = new DBRoute("hr");

    /**
     * Property paths shared by the filters and the entry loops below, so the save, history and
     * disable methods all read and write the same field names.
     */
    private static final String FIELD_BUSSINESSFIELD_ID = "bussinessfield.id";
    private static final String FIELD_ORGTEAM_ID = "orgteam.id";
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String FIELD_ENTRY_ENABLE = "entryenable";
    private static final String FIELD_ENTRY_CHANGE_TYPE = "entrychangetype";

    /**
     * 根据组织获取工作策略
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getEmpStrategyByOrg(Object orgId) {
        // The org and enable filters are combined with AND, so an org whose strategy is disabled
        // yields no header; only the columns of STRATEGYBYORGS_QUERY_STR, including the entry
        // columns, are filled.
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return EMP_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * 根据组织批量获取工作策略
     *
     * @param orgIds
     * @return
     */
    public static DynamicObject[] getEmpStrategyByOrg(Object[] orgIds) {
        // Same filters as the single-org lookup but with 'in', so the array can hold one enabled
        // header per org; nothing here ties result order to orgIds, so callers match results by
        // orgteam.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }


    /**
     * 根据组织获取执行标准策略
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getOrgStrategyByOrg(Object orgId) {
        // Organization counterpart of getEmpStrategyByOrg(Object): returns the one enabled
        // organization header for the org with the shared column list.
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return ORG_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * Array-argument twin of getOrgStrategyByOrgList; both return only enabled organization
     * headers.
     */
    public static DynamicObject[] getOrgStrategyListByOrgIds(Object[] orgIds) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * Queries the organization entry table directly, so each result is one entry row (orgteam,
     * hrbu, sourceorg, effdt and so on) rather than a header; the business field is matched by its
     * id path and only enabled rows qualify.
     */
    public static DynamicObject[] getOrgStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }


    /**
     * Employee entry-table counterpart of the method above, with the same three filters.
     */
    public static DynamicObject[] getEmpStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }


    /**
     * 根据组织批量获取工作策略
     *
     * @param orgIds
     * @return
     */
    public static DynamicObject[] getEmpStrategyByOrgList(List<Long> orgIds) {
        // List form used by saveStrategyOfNew, disableStrategyByOrg and
        // handleJuniorAdminOrgStragyByParentOrgId; because of the enable filter, an org whose
        // strategy is disabled is treated as having none.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }


    /**
     * Finds the organization headers that own the given entry ids; there is no enable filter, so
     * disabled headers are returned too.
     */
    public static DynamicObject[] getOrgStrategyByEntryId(List<Long> entryIds) {
        QFilter orgFilter = new QFilter("entryentity.id", "in", entryIds);
        return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter});
    }

    /**
     * Employee counterpart, also without an enable filter.
     */
    public static DynamicObject[] getEmpStrategyByEntryId(List<Long> entryIds) {
        QFilter orgFilter = new QFilter("entryentity.id", "in", entryIds);
        return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter});
    }


    /**
     * 根据组织批量获取执行标准策略
     *
     * @param orgIds
     * @return
     */
    public static DynamicObject[] getOrgStrategyByOrgList(List<Long> orgIds) {
        // Enabled organization headers for the given orgs; disableStrategyByOrg uses this, so only
        // strategies that are still enabled are touched there.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }


    /**
     * Enabled employee entry rows for several orgs and a single business field id.
     */
    public static DynamicObject[] getEmpStrategyEntryByOrgListAndBussinessField(List<Long> orgIds, Object bussinessFieldId) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }

    /**
     * Enabled organization entry rows for several orgs and a single business field id.
     */
    public static DynamicObject[] getOrgStrategyEntryByOrgListAndBussinessField(List<Long> orgIds, Object bussinessFieldId) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }


    /**
     * 查询结构下的组织
     *
     * @param adminOrgIdList
     * @return
     */
    public static DynamicObject[] getStructOrgByOrgIdList(List<Long> adminOrgIdList) {
        // Returns only current-version rows of the structure project
        // ManageStrategyConstants.ADMINORG_STRUCT_PROJECT; each row gives the org, its parent, its
        // structure long number and its level.
        QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIdList);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");

        // and() adds the project condition to currentFilter itself, so both conditions travel in
        // the one filter object passed to the query.
        currentFilter.and("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        return ADMIN_ORG_STRUCT_HELPER.query("adminorg,parentorg,structlongnumber,level", new QFilter[]{orgFilter, currentFilter});
    }


    /**
     * 根据行政组织类别获取组织
     *
     * @param adminorgTypeId
     * @param level           为空则不按层级过滤；等于1查该层级，否则查小于该层级
     * @return
     */
    public static DynamicObject[] getAdminOrgByAdminorgType(Long adminorgTypeId, Integer level) {
        // A null level adds no level condition; level 1 keeps only level-1 orgs; any other value
        // keeps orgs below it, for example level 3 keeps levels 1 and 2. Only current versions of
        // haos_adminorghr are read.
        QFilter orgFilter = new QFilter("orgtype.adminorgtypestd", "=", adminorgTypeId);
        if (level != null) {
            if (level == 1) {
                orgFilter.and("level", "=", level);
            } else {
                orgFilter.and("level", "<", level);
            }
        }
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");

        return ADMIN_ORG_HELPER.query("id,name,number,masterid,structnumber", new QFilter[]{orgFilter, currentFilter});
    }


    /**
     * 查询基础组织所属公司，若不存在则返回空
     *
     * @param adminOrgId
     * @return
     */
    public static DynamicObject getCompanyByAdminOrgId(long adminOrgId, boolean onlyGroup) {
        // The self join on t_haos_adminstruct pairs the org's structure row with every row whose
        // long number equals it or, followed by '!', is a prefix of it. For an org with long
        // number A!B!C, rows A, A!B and A!B!C match. The trailing '!' stops a row A!B from
        // matching an org A!BC. Each matched row's org is joined to its type standard, only ids
        // 1010 or 1020 pass, and rows are sorted by flevel descending.
        String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid"
                + " from t_haos_adminorg adminorg"
                + " inner join t_haos_adminstruct adminstruct"
                + " on adminorg.fid = adminstruct.fadminorgid"
                + " inner join t_haos_adminstruct struct"
                + " on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1 "
                + " or struct.fstructlongnumber = adminstruct.fstructlongnumber)"
                + " inner join t_haos_adminorg adminorgstruct"
                + " on struct.fadminorgid = adminorgstruct.fid"
                + " inner join t_haos_adminorgtype adminorgstructtype"
                + " on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid"
                + " inner join t_haos_adminorgtypestd adminorgstructtypestd"
                + " on TO_INTEGER(adminorgstructtype.fadminorgtypestdid) = adminorgstructtypestd.fid"
                + " where adminorg.fid = ? and (adminorgstructtypestd.fid = 1020 or adminorgstructtypestd.fid = 1010)"
                + " and adminorg.fiscurrentversion = '1' and struct.fiscurrentversion = '1' and adminstruct.fiscurrentversion = '1'"
                + " and struct.fstructprojectid = 1010"
                + " and adminstruct.fstructprojectid = 1010"
                + " order by struct.flevel desc ";
        // Rows arrive with the highest flevel first, and the handler stops at the first row that
        // addIdToList accepts, so the list holds at most one id.
        List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[]{adminOrgId}, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> list = new ArrayList<>();
                while (rs.next()) {
                    if (addIdToList(onlyGroup, rs, list)) {
                        break;
                    }
                }
                return list;
            }

            // With onlyGroup true, only a row whose type id is 1010 is taken. Otherwise the first
            // row with 1010 or 1020 is taken. Returning true tells handle() to stop reading
            // further rows.
            private boolean addIdToList(boolean onlyGroup, ResultSet rs, List<Long> list) throws SQLException {
                boolean result = false;
                if (onlyGroup) {
                    if (rs.getLong(2) == 1010L) {
                        list.add(rs.getLong(1));
                        result = true;
                    }
                } else {
                    //如果参数为false则遍历到公司节点就结束
                    if (rs.getLong(2) == 1020L || rs.getLong(2) == 1010L) {
                        list.add(rs.getLong(1));
                        result = true;
                    }
                }
                return result;
            }
        });
        // An empty list (no qualifying ancestor, or the org has no current row in project 1010) is
        // logged and answered with null instead of an exception, so callers must check for null.
        if (companyList.size() == 0) {
            LOGGER.error("getCompanyByAdminOrgId() result is empty.");
            return null;
        }
        // 用companyId 获取行政组织视图dynamicobject
        long companyId = companyList.get(0);
        // The id found by SQL is read again as a full haos_adminorghr object through the DAO; the
        // log records null when that read finds nothing.
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorghr").queryOne(companyId);
        LOGGER.info("getCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{},onlyGroup:{}", companyDy == null ? null : companyDy.getLong("id"), companyId, adminOrgId, onlyGroup);
        return companyDy;

    }


    /**
     * 查询基础组织所属公司，若不存在则返回空
     *
     * @param adminOrgId
     * @return
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(long adminOrgId, boolean includeOwn) {
        // Unlike getCompanyByAdminOrgId, the current-version and project conditions sit in the
        // last join's ON clause, only type id 1020 passes the WHERE, and the type-standard join
        // compares the ids directly without TO_INTEGER.
        String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid"
                + " from t_haos_adminorg adminorg"
                + " inner join t_haos_adminstruct adminstruct"
                + " on adminorg.fid = adminstruct.fadminorgid"
                + " inner join t_haos_adminstruct struct"
                + " on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1 "
                + " or struct.fstructlongnumber = adminstruct.fstructlongnumber)"
                + " inner join t_haos_adminorg adminorgstruct"
                + " on struct.fadminorgid = adminorgstruct.fid"
                + " inner join t_haos_adminorgtype adminorgstructtype"
                + " on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid"
                + " inner join t_haos_adminorgtypestd adminorgstructtypestd"
                + " on adminorgstructtype.fadminorgtypestdid = adminorgstructtypestd.fid"
                + " and adminorg.fiscurrentversion = '1' and struct.fiscurrentversion = '1' and adminstruct.fiscurrentversion = '1'"
                + " and struct.fstructprojectid = 1010"
                + " and adminstruct.fstructprojectid = 1010"
                + " where adminorg.fid = ? and adminorgstructtypestd.fid = 1020"
                + " order by struct.flevel desc ";
        // Rows are walked from the highest flevel down. When includeOwn is false, the org's own
        // row is skipped with continue and the next 1020 row is taken. Example: rows
        // (7,1020),(3,1020) in that order with adminOrgId 7 give 7 when includeOwn is true and 3
        // when it is false.
        List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[]{adminOrgId}, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                if (rs.getLong(2) == 1020L) {
                    if (!includeOwn && rs.getLong(1) == adminOrgId) {
                        continue;
                    }
                    list.add(rs.getLong(1));
                    break;
                }
            }
            return list;
        });
        // The list is also empty when the only 1020 row was the org itself and includeOwn is
        // false; null is then returned.
        if (companyList.size() == 0) {
            LOGGER.error("getOnlyCompanyByAdminOrgId() result is empty.");
            return null;
        }
        // 用companyId 获取行政组织视图dynamicobject
        long companyId = companyList.get(0);
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorghr").queryOne(companyId);
        LOGGER.info("getOnlyCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{}", companyDy == null ? null : companyDy.getLong("id"), companyId, adminOrgId);
        return companyDy;

    }


    /**
     * 获取取数优先级来源于标准策略
     *
     * @param strategyTypeDy 不能为空
     * @param orgIdList
     * @param objectType
     * @param isAllField     是否取全字段
     * @return
     */

    public static Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject strategyTypeDy, List<Long> orgIdList, String objectType, boolean isAllField) {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();
        // strategyTypeDy must be non-null, because getString is called on it directly. A blank
        // classname returns an empty map at once. Otherwise the class name, strategy type, org
        // list, object type and field flag go to StrategyHandleServiceHelper.invokeStrategyType,
        // and its map is logged and returned as is.
        String clazzNameStr = strategyTypeDy.getString("classname");
        if (HRStringUtils.isEmpty(clazzNameStr)) {
            return resultMap;
        }

        resultMap = StrategyHandleServiceHelper.invokeStrategyType(clazzNameStr, strategyTypeDy, orgIdList, objectType, isAllField);
        LOGGER.info("============= getHrbuByStrategyType() resultMap:{}", resultMap);
        return resultMap;
    }

    /**
     * 组织策略批量单独写入历史
     *
     * @param strategyDys
     * @param hisChangeType 变更类型
     */
    public static void addOrgStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        // Every entry of every header gets the same change type, then one batch save runs. Unlike
        // saveOrgStrategyHisByList, no log task is started. A header with no entries is saved
        // without change.
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        ORG_STRATEGY_HELPER.save(strategyDys);
    }

    /**
     * 组织策略批量写入历史
     *
     * @param strategyDys
     * @param hisChangeType 变更类型
     */
    public static void saveOrgStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        // Same change-type stamping and save as addOrgStrategyHisByList. The log task is queued
        // only after the save returns, and it passes the same array as both old and new data with
        // USER_NEW.
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
            }
        }
        ORG_STRATEGY_HELPER.save(strategyDys);
        // 异步记录日志
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveOrgStrategyHisByList", () -> {
                    StrategyLogServiceHelper.writeLog(strategyDys, strategyDys, StrategyLogServiceHelper.StrategyLogEnum.USER_NEW, false);
                }
        );

    }

    /**
     * 员工策略批量单独写入历史
     *
     * @param strategyDys
     * @param hisChangeType 变更类型
     */
    public static void addEmpStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        // Employee counterpart of addOrgStrategyHisByList: stamps every entry and saves, without a
        // log task.
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
            }
        }
        EMP_STRATEGY_HELPER.save(strategyDys);
    }

    /**
     * 员工策略批量写入历史
     *
     * @param strategyDys
     * @param hisChangeType 变更类型
     */
    public static void saveEmpStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {

        // Employee counterpart of saveOrgStrategyHisByList: stamps every entry, saves, then queues
        // a USER_NEW log with the same array as old and new.
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
            }
        }
        EMP_STRATEGY_HELPER.save(strategyDys);
        // 异步记录日志
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveEmpStrategyHisByList", () -> {
                    StrategyLogServiceHelper.writeLog(strategyDys, strategyDys, StrategyLogServiceHelper.StrategyLogEnum.USER_NEW, false);
                }
        );
    }

    /**
     * 查询有效的员工策略分录并返回hrbu信息
     *
     * @param orgId
     * @param bussinessFieldRelId
     */
    public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long bussinessFieldRelId) {
        // The entry filter comes from
        // StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField. The matched employee
        // entry rows are turned into the hrbu map by getHrbuReturnMap for the same business field
        // id.
        QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessFieldRelId);
        DynamicObject[] strategyEntryDys = EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{filter});
        return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys, bussinessFieldRelId);
    }

    /**
     * 查询有效的组织策略分录并返回hrbu信息
     *
     * @param orgId
     * @param bussinessFieldRelId
     */
    public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessFieldRelId) {
        // Same steps as the employee variant, but the rows come from the organization entry table.
        QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessFieldRelId);
        DynamicObject[] strategyEntryDys = ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{filter});
        return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys, bussinessFieldRelId);
    }

    /**
     * 根据业务对象字段和策略类型查询策略
     *
     * @param bussinessFieldIds
     * @param strategyType
     * @return
     */
    public static DynamicObject[] getStrategyByBussinessFieldAndStrategyType(List<Long> bussinessFieldIds, String strategyType) {
        // Reads the hrcs_strategy table with the entry column list; the business field is matched
        // with 'in' and the strategy type must be equal.
        QFilter bussinessFieldFilter = new QFilter("bussinessfield", "in", bussinessFieldIds);
        QFilter strategyTypeFilter = new QFilter("strategytype", "=", strategyType);
        return STRATEGY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{bussinessFieldFilter, strategyTypeFilter});
    }

    /**
     * 根据子表的ID获取子表数据
     *
     * @param Ids
     * @return
     */

    public static DynamicObject[] getOrgStrategyEntryById(List<Object> Ids) {
        // No enable filter: entries are returned by id whatever their state.
        QFilter orgFilter = new QFilter("id", "in", Ids);
        return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter});
    }

    public static DynamicObject[] getEmpStrategyEntryById(List<Object> Ids) {
        QFilter orgFilter = new QFilter("id", "in", Ids);
        return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter});
    }

    /**
     * 将修改后的标准策略分录保存
     *
     * @param strategyEntrys
     */
    public static void saveOrgStrategyEntry(DynamicObject[] strategyEntrys) {
        // Saves entry rows directly through the entry helper; change types are not set and no log
        // is written.
        ORG_STRATEGY_ENTRY_HELPER.save(strategyEntrys);
    }

    /**
     * 将修改后的标准策略分录保存
     *
     * @param strategyEntrys
     */
    public static void saveEmpStrategyEntry(DynamicObject[] strategyEntrys) {
        EMP_STRATEGY_ENTRY_HELPER.save(strategyEntrys);
    }

    /**
     * 给定原始组织+业务对象获取到原始组织所有子表ID
     *
     * @param orgIds
     * @param bussinessFieldId
     * @return
     */
    public static List<Long[]> getEmpStrategyEntryBySourceOrgListAndBussinessField(Object orgIds, Object bussinessFieldId) {
        // Each element is the pair {entry id, orgteam id}, read by position from the 'id,orgteam'
        // data set. The source org is matched with '=', so orgIds is treated as a single value.
        // The data set is closed after the last row is read.
        List<Long[]> list = Lists.newArrayListWithExpectedSize(16);
        QFilter orgFilter = new QFilter("sourceorg", "=", orgIds);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        DataSet dataSet = EMP_STRATEGY_ENTRY_HELPER.queryDataSet("StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField_query", "id,orgteam", new QFilter[]{orgFilter, bussinessFieldFilter});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            list.add(new Long[]{row.getLong(0), row.getLong(1)});
        }
        dataSet.close();
        return list;
    }

    /**
     * Organization entry-table twin: returns the same {entry id, orgteam id} pairs.
     */
    public static List<Long[]> getOrgStrategyEntryBySourceOrgListAndBussinessField(Object orgIds, Object bussinessFieldId) {
        List<Long[]> list = Lists.newArrayListWithExpectedSize(16);
        QFilter orgFilter = new QFilter("sourceorg", "=", orgIds);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        DataSet dataSet = ORG_STRATEGY_ENTRY_HELPER.queryDataSet("StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField_query", "id,orgteam", new QFilter[]{orgFilter, bussinessFieldFilter});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            list.add(new Long[]{row.getLong(0), row.getLong(1)});
        }
        dataSet.close();
        return list;
    }

    /**
     * 根据业务对象和策略类型查询策略类型
     *
     * @return
     */
    public static DynamicObject[] getAllOrgStrategyType(List<Long> bussinessObjectIds, List<String> strategyTypes) {
        // Selects strategy types whose business field belongs to any of the given business objects
        // and whose strategytype is in the list; addStrategyByNewOrg passes '0' and '4'.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter filter = new QFilter("bussinessfield.bussinessobject.id", "in", bussinessObjectIds);
        QFilter strategyTypeFilter = new QFilter("strategytype", "in", strategyTypes);
        return helper.query("bussinessfield,strategytype", new QFilter[]{filter, strategyTypeFilter});
    }

    /**
     * 启用组织的标准策略：已设置策略的组织直接启用，其余组织新增策略
     *
     * @param orgDyList
     */
    public static HRMServiceResult enableOrgStrategyByOrg(List<DynamicObject> orgDyList) {

        // Empty input returns a failed result without opening a transaction. Everything below
        // shares one TX.required handle.
        HRMServiceResult result = StrategyApiServiceHelper.getResult();
        if (CollectionUtils.isEmpty(orgDyList)) {
            result.setSuccess(false);
            result.setMessage("StrategyServiceHelper.enableOrgStrategyByOrg() orgDyList is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        // The handle is closed in finally on every path, including the early return further down.
        // An exception marks it for rollback and is rethrown, so the failed result set in the
        // catch block is not what the caller receives.
        TXHandle txHandle = TX.required();
        try {
            List<Long> adminOrgIds = orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

            // 查询已设置策略的组织
            LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),adminOrgIds:{}", adminOrgIds);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
            QFilter filter = new QFilter("orgteam.id", "in", adminOrgIds);

            // The query has no enable filter, so any org that already has a header, enabled or
            // not, goes to enableOrgStrategy instead of getting a second header.
            DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(Arrays.asList(hasSetOrgStrategyList))) {
                Set<Long> hasSetStrategyAdminOrgIdys = Stream.of(hasSetOrgStrategyList).map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toSet());
                LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),hasSetStrategyAdminOrgIdys:{}", hasSetStrategyAdminOrgIdys);
                // 已设置的组织，执行启用逻辑
                List<DynamicObject> hasAdminOrgList = orgDyList.stream().filter(dy -> hasSetStrategyAdminOrgIdys.contains(dy.getLong("id"))).collect(Collectors.toList());
                // Existing headers are re-enabled first; orgDyList is then narrowed to the orgs
                // that have no header at all.
                StrategyHandleServiceHelper.enableOrgStrategy(hasAdminOrgList);
                // 其余组织执行新增逻辑
                orgDyList = orgDyList.stream().filter(dy -> !hasSetStrategyAdminOrgIdys.contains(dy.getLong("id"))).collect(Collectors.toList());
            }
            // When every org already had a header, the method returns here; finally still closes
            // the transaction.
            if (CollectionUtils.isEmpty(orgDyList)) {
                return result;
            }

            // 分批处理
            LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg() need to add new StrategyList:{}", orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            // Number of 500-row batches, rounded up: 1000 orgs give 2 batches, 1001 give 3 (500,
            // 500, 1). Each batch is cut with skip/limit and handed to addStrategyByNewOrg inside
            // the same transaction.
            int size = orgDyList.size() % 500 == 0 ? orgDyList.size() / 500 : (orgDyList.size() / 500) + 1;
            for (int index = 0; index < size; index++) {
                // 每批500条
                List<DynamicObject> partitionList = orgDyList.stream().skip(index * 500).limit(500).collect(Collectors.toList());
                addStrategyByNewOrg(partitionList);
            }
        } catch (Exception exception) {
            result.setSuccess(false);
            result.setMessage(exception.getMessage());
            LOGGER.error("StrategyServiceHelper.enableOrgStrategyByOrg(),error:{}", exception.getMessage());
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }

        return result;
    }

    /**
     * 对已设置策略的组织重新执行启用
     *
     * @param adminOrgIds
     * @return
     */
    public static HRMServiceResult enableOrgStrategyByOrgTwice(List<Long> adminOrgIds) {
        // Nothing is created here. Only orgs that already have an organization header are
        // re-enabled, through StrategyHandleServiceHelper.doEnableOrgStrategy, and ids without a
        // header are dropped. If none has one, only the message is set and success keeps the value
        // returned by getResult.
        HRMServiceResult result = StrategyApiServiceHelper.getResult();
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            result.setSuccess(false);
            result.setMessage("enableOrgStrategyByOrgTwice() adminOrgIds is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        LOGGER.info("enableOrgStrategyByOrgTwice() adminOrgIds:{}", adminOrgIds);

        TXHandle txHandle = TX.required();
        try {
            // 查询已设置策略的组织
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
            QFilter filter = new QFilter("orgteam.id", "in", adminOrgIds);
            DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable", new QFilter[]{filter});
            // The ids passed on are the orgteam ids read from the stored headers, not the input
            // list, so unknown ids never reach doEnableOrgStrategy.
            if (!ObjectUtils.isEmpty(hasSetOrgStrategyList)) {
                Set<Long> hasSetStrategyAdminOrgIdys = Arrays.stream(hasSetOrgStrategyList).map(dy -> dy.getLong(FIELD_ORGTEAM_ID)).collect(Collectors.toSet());
                StrategyHandleServiceHelper.doEnableOrgStrategy(hasSetStrategyAdminOrgIdys);
            } else {
                result.setMessage("enableOrgStrategyByOrgTwice() hasSetOrgStrategyList is empty.");
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            LOGGER.error("enableOrgStrategyByOrgTwice() error:{}", e.getMessage());
            txHandle.markRollback();
            // Rethrowing after markRollback lets the caller see the failure, and finally still
            // closes the handle.
            throw e;
        } finally {
            txHandle.close();
        }
        LOGGER.info("enableOrgStrategyByOrgTwice() result:{}", result.getMessage());
        return result;
    }


    /**
     * 组织变更后，增加组织标准策略
     *
     * @param orgDyList
     */
    public static void addStrategyByNewOrg(List<DynamicObject> orgDyList) {
        // Loads the type '0' and '4' strategy types for the business objects from
        // initBussinessObjectIdList and splits them into employee and organization groups. It then
        // gathers the parent and root org ids, the HR org mapping and the enabled business-type
        // relations. Finally it builds and saves employee headers before organization headers.
        LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),orgDyList size:{}", orgDyList.size());
        List<Long> bussinessObjectIds = StrategyHandleServiceHelper.initBussinessObjectIdList();

        List<String> strategyTypes = new ArrayList<>();
        strategyTypes.add("0");
        strategyTypes.add("4");
        DynamicObject[] allStrategyType = getAllOrgStrategyType(bussinessObjectIds, strategyTypes);
        List<DynamicObject> empStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
        List<DynamicObject> orgStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
        for (DynamicObject strategyTypeDy : allStrategyType) {
            // 按业务对象区分员工和组织
            long businessObId = strategyTypeDy.getLong("bussinessfield.bussinessobject.id");
            // Any business object other than the employee one is counted as organization.
            if (ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP.longValue() == businessObId) {
                empStrategyTypeList.add(strategyTypeDy);
            } else {
                orgStrategyTypeList.add(strategyTypeDy);
            }
        }
        // 按业务对象字段分组，再按策略类型分组
        Map<Long, Map<String, List<DynamicObject>>> empStrategyTypeMap = empStrategyTypeList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"),
                Collectors.groupingBy(dy2 -> "4".equals(dy2.getString("strategytype")) ? "empCurRelatedHROrg" : "empSameParent")));

        // Types are grouped by business field id and then by a label: strategytype '4' gets the
        // CurRelatedHROrg label and any other value ('0' here) the SameParent label. Example:
        // field 5 with types '0' and '4' becomes {5: {orgSameParent: [t0], orgCurRelatedHROrg:
        // [t4]}}; the employee map uses the emp labels.
        Map<Long, Map<String, List<DynamicObject>>> orgStrategyTypeMap = orgStrategyTypeList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"),
                Collectors.groupingBy(dy2 -> "4".equals(dy2.getString("strategytype")) ? "orgCurRelatedHROrg" : "orgSameParent")));

        // Parent ids are collected so their existing strategies can be inherited; siblings add the
        // same parent more than once, and the 'in' filter simply matches it once.
        List<Long> parentOrgIdList = new ArrayList<>(orgDyList.size());
        // 行政组织的ID
        List<Object> OrgIdList = new ArrayList<>(orgDyList.size());
        orgDyList.forEach(dy -> {
            OrgIdList.add(dy.getLong("id"));
            parentOrgIdList.add(dy.getLong("parent.id"));
        });

        // The root HR org id is added to the parent list so its strategy is loaded as the fallback
        // parent in saveStrategyOfNew. Without a root, the id stays 0L and that fallback finds
        // nothing.
        DynamicObject rootHROrg = HRBUExtServiceHelper.getRootHROrg();
        Long rootHROrgId = 0L;
        if (rootHROrg != null) {
            // 根节点也补进来
            rootHROrgId = rootHROrg.getLong("id");
            parentOrgIdList.add(rootHROrgId);
        }

        // Result of getHROrgByIds for the new org ids, passed unchanged to both saves.
        Map<Long, List<Long>> bussType2HROrgMap = HRBUExtServiceHelper.getHROrgByIds(OrgIdList);
        LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),bussType2HROrgMap:{}", bussType2HROrgMap);

        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] businessTypeRela = new HRBaseServiceHelper("hrcs_bussinesstype").query("id,bussinesstype.id", new QFilter[]{enableFilter});
        // Only enabled hrcs_bussinesstype rows are read. The map goes from each row id to its
        // bussinesstype id; row ids are primary keys, so toMap never sees a duplicate key.
        Map<Long, Long> businessTypeRelaMap = Arrays.stream(businessTypeRela)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy2 -> dy2.getLong("bussinesstype.id")));

        // 保存员工标准策略（主表+分录）
        saveStrategyOfNew(
                "1", orgDyList, parentOrgIdList, rootHROrgId, bussType2HROrgMap, businessTypeRelaMap, empStrategyTypeMap);

        // 保存组织标准策略（主表+分录）
        saveStrategyOfNew("2", orgDyList, parentOrgIdList, rootHROrgId, bussType2HROrgMap, businessTypeRelaMap, orgStrategyTypeMap);

    }

    /**
     * 给定组织构建标准策略（主表+分录）并保存
     *
     * @param type              1：员工标准策略 2：组织标准策略
     * @param orgDyList
     * @param parentOrgList
     * @param rootHROrgId
     * @param bussType2HROrgMap
     * @param businessTypeRelaMap
     * @param strategyTypeList
     */
    public static void saveStrategyOfNew(
            String type, List<DynamicObject> orgDyList, List<Long> parentOrgList, Long rootHROrgId, Map<Long, List<Long>> bussType2HROrgMap, Map<Long, Long> businessTypeRelaMap, Map<Long, Map<String, List<DynamicObject>>> strategyTypeList) {
        // Type '1' selects the employee helper and lookup; any other value selects the
        // organization ones.
        boolean flag = "1".equals(type);
        HRBaseServiceHelper serviceHelper = flag ? EMP_STRATEGY_HELPER : ORG_STRATEGY_HELPER;
        DynamicObject[] strategyDys = flag ? getEmpStrategyByOrgList(parentOrgList) : getOrgStrategyByOrgList(parentOrgList);
        // Keyed by orgteam id. Collectors.toMap throws IllegalStateException if two enabled
        // headers share an org, so each parent and the root must have at most one enabled strategy
        // of this kind.
        Map<Long, DynamicObject> parentStrategyMap = Arrays.stream(strategyDys).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity()));
        LOGGER.info("StrategyServiceHelper.saveStrategyOfNew(),parentStrategyOrgId:{},type:{}", parentStrategyMap.keySet(), type);

        // The all-field business type for this side is removed from the map that was passed in.
        // The map then holds only per-field groups, while allFieldDys carries the all-field group.
        // This removal changes the caller's map.
        Long strategyType = flag ? ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP : ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG;
        // 取出全字段对应的策略类型
        Map<String, List<DynamicObject>> allFieldDys = strategyTypeList.remove(strategyType);
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        //查询回来本次的orgdyList的启用状态
        DataSet dataSet = new HRBaseServiceHelper("haos_adminorghr").queryDataSet("StrategyServiceHelper.saveStrategyOfNew", "id,enable", new QFilter[]{new QFilter("id", "in",
                orgDyList.stream().map(x -> x.getLong("id")).collect(Collectors.toList()))});
        // Enable values from haos_adminorghr for the orgs of this batch, keyed by id, handed to
        // setCommonFieldStrategyByNewOrg; an org not found there has no key in the map.
        Map<Long, String> orgIdToEnableMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            orgIdToEnableMap.put(row.getLong(0), row.getString(1));
        }
        dataSet.close();
        // Headers built earlier in this loop, keyed by org id, so a child whose parent is created
        // in the same batch can inherit from it.
        HashMap<Long, DynamicObject> orgToDyMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        for (DynamicObject orgDy : orgDyList) {
            Long orgId = orgDy.getLong("id");
            boolean isRootOrg = orgId.equals(rootHROrgId);
            // 获取父组织
            Long parentOrgId = orgDy.getLong("parent.id");
            // The parent is resolved in this order: the parent's stored enabled strategy, then one
            // built earlier in this batch, then the root's. Example: new orgs [10, 11], 11 under
            // 10, neither stored: 10 falls back to the root and 11 takes 10's new header from
            // orgToDyMap. If 11 came before 10 in the list, 11 would also fall back to the root.
            DynamicObject parentStrategy = (null == parentStrategyMap.get(parentOrgId)) ? orgToDyMap.get(parentOrgId) : parentStrategyMap.get(parentOrgId);
            // 如果父标准策略不存在
            if (null == parentStrategy) {
                LOGGER.info("StrategyHandleServiceHelper--saveParentNotInHrbuStrategy(),parentStrategy is null,orgId:{}", orgId);
                // 父标准策略取根节点
                parentStrategy = parentStrategyMap.get(rootHROrgId);
            }
            // 一般字段
            DynamicObject strategyDy = StrategyHandleServiceHelper.setCommonFieldStrategyByNewOrg(orgDy, serviceHelper, UserServiceHelper.getCurrentUserId(), orgIdToEnableMap);

            // 设置分录
            StrategyHandleServiceHelper.setEntryByColl(orgDy, type, serviceHelper,
                    strategyDy, parentStrategy, bussType2HROrgMap, businessTypeRelaMap, allFieldDys, strategyTypeList, isRootOrg);
            // A header goes into orgToDyMap only after its entries are set, so later children
            // inherit a complete header.
            strategyColl.add(strategyDy);
            orgToDyMap.put(orgId, strategyDy);
        }
        // The collection is copied into an array so all headers of this type are saved in one
        // call.
        DynamicObject[] dys = new DynamicObject[strategyColl.size()];
        int index = 0;
        for (DynamicObject dynamicObject : strategyColl) {
            dys[index++] = dynamicObject;
        }
        serviceHelper.save(dys);
    }


    /**
     * （员工）根据策略的主键获取标准策略
     *
     * @param id
     * @return
     */
    public static DynamicObject getEmpStrategyByStrategyId(Long id) {
        // Lookup by primary key with no enable filter; the organization variant below works the
        // same way.
        QFilter filter = new QFilter("id", "=", id);
        return EMP_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{filter});
    }

    /**
     * （组织）根据策略的主键获取标准策略
     *
     * @param id
     * @return
     */
    public static DynamicObject getOrgStrategyByStrategyId(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return ORG_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{filter});
    }

    /**
     * 上级组织变化后，按上级组织的策略更新本组织的组织策略和员工策略
     *
     * @param orgTeamId
     * @param parentOrgteamId
     */
    public static HRMServiceResult handleJuniorAdminOrgStragyByParentOrgId(Long orgTeamId, Long parentOrgteamId) {
        // The organization and employee updates share one transaction. Unlike the other writers, a
        // failure is not rethrown: the handle is marked for rollback and a failed result is
        // returned.
        HRMServiceResult result = StrategyApiServiceHelper.getResult();
        LOGGER.info("handleJuniorAdminOrgStragyByParentOrgId() orgTeamId:{},parentOrgteamId:{}", orgTeamId, parentOrgteamId);
        TXHandle txHandle = TX.required();
        try {
            DynamicObject[] orgstrategyList = getOrgStrategyByOrgList(Collections.singletonList(orgTeamId));
            DynamicObject[] parentOrgStrategyList = getOrgStrategyByOrgList(Collections.singletonList(parentOrgteamId));
            // getStrategyUpList compares the org's enabled headers with those of its new parent;
            // batchUpdateOrgStrategy then writes the returned list for orgTeamId.
            List<DynamicObject> keepOrgStrategyUpList = StrategyHandleServiceHelper.getStrategyUpList(orgstrategyList, parentOrgStrategyList);
            // 批量更新
            StrategyHandleServiceHelper.batchUpdateOrgStrategy(keepOrgStrategyUpList, orgTeamId);

            // The employee side repeats the same steps after the organization side, inside the
            // same transaction, so a failure here also rolls back the organization update.
            DynamicObject[] parentEmpStrategyByOrgList = getEmpStrategyByOrgList(Collections.singletonList(parentOrgteamId));
            DynamicObject[] empStrategyList = getEmpStrategyByOrgList(Collections.singletonList(orgTeamId));
            List<DynamicObject> empStrategyUpList = StrategyHandleServiceHelper.getStrategyUpList(empStrategyList, parentEmpStrategyByOrgList);
            StrategyHandleServiceHelper.batchUpdateEmpStrategy(empStrategyUpList, orgTeamId);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            LOGGER.error("handleJuniorAdminOrgStragyByParentOrgId() error:{}", e.getMessage());
            txHandle.markRollback();
            // Returning from the catch block still runs finally, so the handle is closed after
            // markRollback.
            return result;
        } finally {
            txHandle.close();
        }
        return result;
    }


    /**
     * 根据组织团队加载组织策略
     *
     * @param orgTeamIdSet
     * @return
     */
    public static DynamicObject[] loadOrgStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
        // loadDynamicObjectArray loads whole headers with all fields and no enable filter, unlike
        // the column-limited queries above; the employee twin below does the same.
        QFilter filter = new QFilter("orgteam", "in", orgTeamIdSet);
        return ORG_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    public static DynamicObject[] loadEmpStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
        QFilter filter = new QFilter("orgteam", "in", orgTeamIdSet);
        return EMP_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }


    /**
     * Disables the enabled organization and employee headers of the given orgs without opening a
     * transaction; each side is saved on its own. Success is never set to false here. When both
     * sides are empty, the employee message replaces the organization one.
     */
    public static HRMServiceResult disableStrategyByOrg(List<Long> orgIdList) {
        HRMServiceResult result = StrategyApiServiceHelper.getResult();
        if (CollectionUtils.isEmpty(orgIdList)) {
            result.setMessage("disableStrategyByOrg() adminOrgIds is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        LOGGER.info("disableStrategyByOrg() orgIdList:{}", orgIdList);
        DynamicObject[] orgStrategyByOrgList = getOrgStrategyByOrgList(orgIdList);
        if (!ObjectUtils.isEmpty(orgStrategyByOrgList)) {
            Stream.of(orgStrategyByOrgList).forEach(dy -> {
                // Header status becomes 'C' and enable becomes '0'. Every entry gets enable '0'
                // and change type '0' before the save.
                dy.set("status", "C");
                dy.set("enable", "0");
                // 分录同时禁用，变更类型置为0
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set(FIELD_ENTRY_ENABLE, "0");
                    dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
                }
                // The changed entry collection is set back on the header before the batch save.
                dy.set("entryentity", dynamicObjectCollection);
            });
            ORG_STRATEGY_HELPER.save(orgStrategyByOrgList);
            // The log task gets the same array as old and new data, with ORG_DISABLE; it is queued
            // only after the save.
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.org", () -> {
                        StrategyLogServiceHelper.writeLog(orgStrategyByOrgList, orgStrategyByOrgList, StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false);
                    }
            );
        } else {
            result.setMessage("disableStrategyByOrg() orgStrategyByOrgList is empty.");
        }


        // 员工
        DynamicObject[] empStrategyByOrgList = getEmpStrategyByOrgList(orgIdList);
        if (!ObjectUtils.isEmpty(empStrategyByOrgList)) {
            Stream.of(empStrategyByOrgList).forEach(dy -> {
                dy.set("status", "C");
                dy.set("enable", "0");
                // 分录同时禁用，变更类型置为0
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set(FIELD_ENTRY_ENABLE, "0");
                    dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
                }
                dy.set("entryentity", dynamicObjectCollection);
            });
            // Employee headers are saved and logged the same way, on a separate task name.
            EMP_STRATEGY_HELPER.save(empStrategyByOrgList);
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.emp", () -> {
                        StrategyLogServiceHelper.writeLog(empStrategyByOrgList, empStrategyByOrgList, StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false);
                    }
            );
        } else {
            result.setMessage("disableStrategyByOrg() empStrategyByOrgList is empty.");
        }

        LOGGER.info("disableStrategyByOrg() result:{}", result.getMessage());

        return result;
    }

    /**
     * 子级跟随上级组织变化或策略变化
     *
     * @param oldStrategy
     * @param newStrategy
     * @param strategyTye
     */
    public static void sysnSubOrgStrategy(DynamicObject oldStrategy, DynamicObject newStrategy, String strategyTye) {
        // Matches old and new entries of one header by business field. For each entry that
        // getChangeStrategyEntitys marks as changed, it rewrites hrbu, effective date and, if
        // changed, source org of the child entries with batched SQL, then syncs matching project
        // entries. strategyTye 'emp' selects the employee tables; any other value selects the
        // organization tables.
        DynamicObjectCollection newStrategyEntryEntitys = newStrategy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        DynamicObjectCollection oldStrategyEntryEntitys = oldStrategy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),newStrategy:{},strategyTye:{}", newStrategy.getLong("id"), strategyTye);

        // Both maps are keyed by business field id, so old and new entries are paired by field,
        // not by entry id.
        Map<Long, DynamicObject> newStrategyDysConvertToMap = strategyDysConvertToMap(newStrategyEntryEntitys);
        Map<Long, DynamicObject> oldStrategyDysConvertToMap = strategyDysConvertToMap(oldStrategyEntryEntitys);
        Map<Long, List<String>> businessFieldChangeListMap = Maps.newHashMapWithExpectedSize(newStrategyEntryEntitys.size());
        List<DynamicObject> hrbuChangedStrategyEntities = Lists.newArrayListWithCapacity(oldStrategyDysConvertToMap.size());
        Map<Long, List<StrategyChangeInfo>> changeInfoList = Maps.newHashMapWithExpectedSize(oldStrategyDysConvertToMap.size());
        // Fills businessFieldChangeListMap, hrbuChangedStrategyEntities and changeInfoList in
        // place; everything after this call relies on those three outputs.
        StrategyHandleServiceHelper.getChangeStrategyEntitys(oldStrategyDysConvertToMap, newStrategyDysConvertToMap, businessFieldChangeListMap, hrbuChangedStrategyEntities, strategyTye, changeInfoList);
        // 汇集受影响所有组织

        HashSet<Long> allOrgIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject strategyEntity : hrbuChangedStrategyEntities) {
            // allOrgIds is reused and cleared for each changed entry, so the project sync below
            // only sees that entry's org and its children.
            allOrgIds.clear();
            Long orgteamId = strategyEntity.getLong("entryorgteam.id");

            allOrgIds.add(orgteamId);
            // The field id keys the changed-field list read below, and the business type id later
            // filters the project entries. The list must exist for every changed entry's field id,
            // or reading it throws NullPointerException. When the list names entrysourceorg, the
            // SQL also rewrites the source org.
            Long bussinessFieldRealId = strategyEntity.getLong("bussinessfield.id");
            Long bussinessFieldId = strategyEntity.getLong("bussinessfield.bussinesstype.id");
            // 判断原始组织是否修改
            boolean isSourceOrgChange = businessFieldChangeListMap.get(bussinessFieldRealId).contains("entrysourceorg");
            // Child entries are looked up from the old entry, and each element is {entry id, org
            // id}. An entry without children is skipped completely, including its project sync.
            List<Long[]> childStrategyEntrysDys = StrategyHandleServiceHelper.getChildStrategyEntrysDys(strategyTye, oldStrategyDysConvertToMap.get(bussinessFieldRealId), bussinessFieldRealId);
            if (ObjectUtils.isEmpty(childStrategyEntrysDys)) {
                continue;
            }
            // 批量更新子级分录的hrbu、原始组织和生效日期
            DynamicObject newDynamicObjectTemp = newStrategyDysConvertToMap.get(bussinessFieldRealId);
            Long entryhrbu = newDynamicObjectTemp.getLong("entryhrbu.id");
            Long sourceorg = newDynamicObjectTemp.getLong("entrysourceorg.id");
            // One timestamp for all children of this entry, written as their effective date.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            // Parameter order matches the SQL chosen below: {hrbu, source org, time, entry id}
            // when the source org changed, {hrbu, time, entry id} otherwise.
            List<Object[]> paramList = Lists.newArrayListWithExpectedSize(childStrategyEntrysDys.size());
            childStrategyEntrysDys.stream().forEach(id -> {
                allOrgIds.add(id[1]);
                if (isSourceOrgChange) {
                    paramList.add(new Object[]{entryhrbu, sourceorg, timestamp, id[0]});
                } else {
                    paramList.add(new Object[]{entryhrbu, timestamp, id[0]});
                }
            });
            // 根据策略类型和原始组织是否改变，执行不同sql
            if (strategyTye.equals("emp")) {
                if (isSourceOrgChange) {
                    // Batches of 10000 parameter rows: 25000 children give three executeBatch
                    // calls of 10000, 10000 and 5000 on the hmp route. The three branches below
                    // split the same way.
                    Lists.partition(paramList, 10000).forEach(r -> {
                        HRDBUtil.executeBatch(DBRoute.of("hmp"), "update t_hbss_empstrentry set fhrbuid = ?,fsourceorgid = ?,feffdt = ? where fentryid = ? ", r);
                    });
                } else {
                    Lists.partition(paramList, 10000).forEach(r -> {
                        HRDBUtil.executeBatch(DBRoute.of("hmp"), "update t_hbss_empstrentry set fhrbuid = ?,feffdt = ? where fentryid = ? ", r);
                    });
                }
            } else {
                if (isSourceOrgChange) {
                    Lists.partition(paramList, 10000).forEach(r -> {
                        HRDBUtil.executeBatch(DBRoute.of("hmp"), "update t_hbss_orgstrentry set fhrbuid = ?,fsourceorgid = ?,feffdt = ? where fentryid = ? ", r);
                    });
                } else {
                    Lists.partition(paramList, 10000).forEach(r -> {
                        HRDBUtil.executeBatch(DBRoute.of("hmp"), "update t_hbss_orgstrentry set fhrbuid = ?,feffdt = ? where fentryid = ? ", r);
                    });
                }
            }
            LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),allOrgIds size:{}", allOrgIds.size());
            // 同步项目策略
            QFilter qFilter = new QFilter("inheritedorg.id", "in", allOrgIds);
            // Project entries are matched by inherited org among the affected orgs and by business
            // type; the sync runs only if at least one such entry exists.
            qFilter.and("bussinessfield.bussinesstype.id", "=", bussinessFieldId);
            HRBaseServiceHelper projHRBaseServiceHelper;
            if (strategyTye.equals("emp")) {
                projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
            } else {
                projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
            }
            if (projHRBaseServiceHelper.isExists(qFilter)) {
                LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),proj exists");
                ArrayList<DynamicObject> list = Lists.newArrayList();
                DynamicObjectType type = null;
                // 只加载orgteam和hrbu
                if (strategyTye.equals("emp")) {
                    // Only orgteam and hrbu are loaded for the children, which is what the
                    // non-entry branch of handleProjChildStrategyEntities reads from them.
                    type = EntityMetadataCache.getSubDataEntityType("hrcs_empstrentry", Sets.newHashSet("orgteam", "hrbu"));
                } else {
                    type = EntityMetadataCache.getSubDataEntityType("hrcs_orgstrentry", Sets.newHashSet("orgteam", "hrbu"));
                }
                // Children are loaded by their entry ids (element 0) through BusinessDataReader.
                // The changed entry itself is then appended, so its own org is synced as well.
                DynamicObject[] load = BusinessDataReader.load(childStrategyEntrysDys.stream().map(ob -> {
                    return ob[0];
                }).collect(Collectors.toList()).toArray(), type, Boolean.TRUE);
                list.addAll(Arrays.stream(load).collect(Collectors.toList()));
                list.add(strategyEntity);
                handleProjChildStrategyEntities(projHRBaseServiceHelper, strategyTye, bussinessFieldId, list);
            }
        }
        // The child entries were changed by raw SQL and not through the ORM, so the entry entity
        // cache is cleared afterwards; otherwise cached reads could still return the old hrbu.
        if (strategyTye.equals("emp")) {
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("hrcs_empstrentry"));
        } else {
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("hrcs_orgstrentry"));
        }
        // Change messages for all fields are published on one background task after the loop, from
        // the changeInfoList filled by getChangeStrategyEntitys.
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg", () -> {
            StrategyChangeServiceHelper.batchPublishMsg(changeInfoList);
        });
    }

    /**
     * Each cell of changedHROrg is read as row key = org id, column key = business field id, and
     * value = the Long passed in the hrbu position of
     * ProjStrategyServiceHelper.getChildStrategyEntrysDys. The project children found for all
     * cells are collected into one list and saved together.
     */
    public static void handleProjChildStrategyEntities(String strategyTye, Table<Long, Long, Long> changedHROrg) {
        List<DynamicObject> projChildStrategyEntrysDys = Lists.newArrayListWithCapacity(changedHROrg.size());
        HRBaseServiceHelper projHRBaseServiceHelper;
        String projteamStrategyNum;
        if (strategyTye.equals("emp")) {
            projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
            projteamStrategyNum = "hrcs_projempstrategy";
        } else {
            projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
            projteamStrategyNum = "hrcs_projorgstrategy";
        }
        // Change infos are kept per (org, business field) cell, so one message per cell can be
        // sent after the save.
        Table<Long, Long, List<StrategyChangeInfo>> btToChangeInfo = HashBasedTable.create();
        changedHROrg.cellSet().forEach(cell -> {
            List<StrategyChangeInfo> changeInfoList = Lists.newArrayListWithExpectedSize(16);
            ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, cell.getColumnKey(), Collections.singletonList(cell.getRowKey()), cell.getValue(), projChildStrategyEntrysDys, projHRBaseServiceHelper, strategyTye, changeInfoList);
            btToChangeInfo.put(cell.getRowKey(), cell.getColumnKey(), changeInfoList);
        });
        // 记录项目日志，子级跟随
        Set<Long> oldEntryIds = projChildStrategyEntrysDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // The old values are queried before the save, so the log can hold both before and after
        // data. With no children, the id set is empty and nothing is saved.
        DynamicObject[] oldDy = projHRBaseServiceHelper.query("parent,strategy,hrbu.name,inheritedorg,effdt,bussinessfield", new QFilter[]{new QFilter("id", "in", oldEntryIds)});
        DynamicObject[] saveDy = projChildStrategyEntrysDys.toArray(new DynamicObject[0]);
        projHRBaseServiceHelper.save(saveDy);
        // The log and the messages are sent only if something was saved; the message loop starts
        // one task per cell of btToChangeInfo, keyed by business field.
        if (saveDy.length > 0) {
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.handleProjChildStrategyEntities", () ->
                    StrategyLogServiceHelper.writeLog(saveDy, oldDy, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, true, new DynamicObjectType(projteamStrategyNum))
            );

            // 发消息
            btToChangeInfo.rowMap().forEach((orgId, map) -> {
                map.forEach((key, value) -> {
                    ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg", () -> {
                        StrategyChangeServiceHelper.publishMsg(key, value);
                    });

                });
            });
        }

    }

    /**
     * Entries taken from a header's entry collection are EntryType and carry entryorgteam and
     * entryhrbu, while rows loaded from the entry table carry orgteam and hrbu. The instanceof
     * check picks the right pair for each row. All children and change infos are collected, then
     * saved, logged and announced once for the business field.
     */
    public static void handleProjChildStrategyEntities(HRBaseServiceHelper projHRBaseServiceHelper, String strategyTye, Long bussinessFieldId, List<DynamicObject> hrbuChangedStrategyEntities) {
        List<DynamicObject> projChildStrategyEntrysDys = Lists.newArrayListWithCapacity(hrbuChangedStrategyEntities.size());
        String projteamStrategyNum;
        if (strategyTye.equals("emp")) {
            projteamStrategyNum = "hrcs_projempstrategy";
        } else {
            projteamStrategyNum = "hrcs_projorgstrategy";
        }
        List<StrategyChangeInfo> changeInfoList = Lists.newArrayListWithExpectedSize(hrbuChangedStrategyEntities.size());
        for (DynamicObject dy : hrbuChangedStrategyEntities) {
            // Example: the list built in sysnSubOrgStrategy holds the loaded child rows (not
            // EntryType) and, last, the changed header entry (EntryType).
            boolean flag = dy.getDynamicObjectType() instanceof EntryType;
            if (flag) {
                ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, bussinessFieldId, Collections.singletonList(dy.getLong("entryorgteam.id")), dy.getDynamicObject("entryhrbu"), projChildStrategyEntrysDys, projHRBaseServiceHelper, strategyTye, changeInfoList);
            } else {
                ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, bussinessFieldId, Collections.singletonList(dy.getLong("orgteam.id")), dy.getDynamicObject("hrbu"), projChildStrategyEntrysDys, projHRBaseServiceHelper, strategyTye, changeInfoList);
            }
        }
        // 记录项目日志，子级跟随
        Set<Long> oldEntryIds = projChildStrategyEntrysDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // As in the Table overload, old values are read before the save for the
        // INHERITEDORG_MODIFY log, and nothing is logged or published when no child was found.
        DynamicObject[] oldDy = projHRBaseServiceHelper.query("parent,strategy,hrbu.name,inheritedorg,effdt,bussinessfield", new QFilter[]{new QFilter("id", "in", oldEntryIds)});
        DynamicObject[] saveDy = projChildStrategyEntrysDys.toArray(new DynamicObject[0]);
        projHRBaseServiceHelper.save(saveDy);
        if (saveDy.length > 0) {
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.handleProjChildStrategyEntities", () ->
                    StrategyLogServiceHelper.writeLog(saveDy, oldDy, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, true, new DynamicObjectType(projteamStrategyNum))
            );
            // 发消息
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg", () -> {
                StrategyChangeServiceHelper.publishMsg(bussinessFieldId, changeInfoList);
            });
        }

    }

    /**
     * 将标准策略分录转成map（key：业务对象字段id）
     *
     * @param newStrategyEntitys
     * @return
     */
    private static Map<Long, DynamicObject> strategyDysConvertToMap(DynamicObjectCollection newStrategyEntitys) {
        // A later entry with the same business field id overwrites an earlier one, so each field
        // maps to exactly one entry.
        Map<Long, DynamicObject> map = Maps.newHashMapWithExpectedSize(newStrategyEntitys.size());
        for (DynamicObject entity : newStrategyEntitys) {
            map.put(entity.getLong("bussinessfield.id"), entity);
        }
        return map;
    }

    /**
     * 组织跨公司迁移后，复制标准策略并失效原有策略
     *
     * @param list
     * @return
     */

    public static HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> list) {
        // Each map is first copied with copyStrategyByOrg and then disabled with
        // disableStrategyCrossByOrg, all in one transaction. Only RuntimeException is caught; it
        // rolls back every map processed so far and is rethrown.
        HRMServiceResult result = StrategyApiServiceHelper.getResult();
        if (CollectionUtils.isEmpty(list)) {
            result.setSuccess(false);
            result.setMessage("synStrategyAfterOrgChangedPassCompany() list is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        LOGGER.info("synStrategyAfterOrgChangedPassCompany() list:{}", list);
        TXHandle txHandle = TX.required();
        try {
            for (Map<Long, DynamicObject> map : list) {
                // 复制标准策略
                StrategyHandleServiceHelper.copyStrategyByOrg(map);
                StrategyHandleServiceHelper.disableStrategyCrossByOrg(map);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            LOGGER.error("synStrategyAfterOrgChangedPassCompany() error:{}", e.getMessage());
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

        LOGGER.info("synStrategyAfterOrgChangedPassCompany() result:{}", result.getMessage());

        return result;
    }

    /**
     * Enabled organization headers with every header and entry field listed in
     * STRATEGYBYORGS_ALL_FEILDS; the employee twin below is identical apart from the helper.
     */
    public static DynamicObject[] getOrgStrategyAllFieldsByOrgList(List<Object> orgIds) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[]{orgFilter, enableFilter});
    }

    public static DynamicObject[] getEmpStrategyAllFieldsByOrgList(List<Object> orgIds) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * Filters bussinessfield.id with the first argument and strategytype with the second, and
     * returns one matching row through queryOriginalOne.
     */
    public static DynamicObject getStrategyTypeByBussinessfieldAndNumber(Long bussinessObjectId, String strategyType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter filter = new QFilter("bussinessfield.id", "=", bussinessObjectId);
        QFilter strategyTypeFilter = new QFilter("strategytype", "=", strategyType);
        return helper.queryOriginalOne("id,bussinessfield,strategytype", new QFilter[]{filter,strategyTypeFilter});
    }

    /**
     * Initialization counts as running when either the organization or the employee page-cache key
     * holds 'doing'.
     */
    public static boolean checkIsStrategyIniting(IPageCache pageCache) {
        String orgInitFlag = pageCache.get("InitOrgStrategyService");
        String empInitFlag = pageCache.get("InitEmpStrategyService");
        return HRStringUtils.equals(orgInitFlag, "doing") || HRStringUtils.equals(empInitFlag, "doing");
    }

    /**
     * If an init is already running, only a notice is shown. Otherwise the service gets the page
     * cache it reports its flags through, and initStrategy runs. After a 15 ms pause the flags are
     * checked again to tell the user whether init is still running or already done. An interrupt
     * during the pause becomes a KDBizException.
     */
    public static void itemClickInitStrategy(IFormView formView, IPageCache pageCache, InitStrategyService service) {
        if (checkIsStrategyIniting(pageCache)) {
            String message = ResManager.loadKDString("已有员工或组织管理关系策略初始化中，请10分钟后重试或查看。", "ManageStrategyQueryPlugin_1", "hrmp-hrcs-formplugin");
            formView.showSuccessNotification(message, 3000);
            formView.sendFormAction(formView);
            return;
        }
        service.setPageCache(pageCache);
        service.initStrategy();
        try {
            Thread.sleep(15L);
            // A flag still at 'doing' after the pause means init is still running, so the user is
            // told to check back later instead of being told it is done.
            if(checkIsStrategyIniting(pageCache)) {
                String message = ResManager.loadKDString("初始化已启动，请等待10分钟后查看列表。", "ManageStrategyQueryPlugin_2", "hrmp-hrcs-formplugin");
                formView.showSuccessNotification(message, 3000);
                formView.sendFormAction(formView);
            }
            else{
                String message = ResManager.loadKDString("初始化完成。", "ManageStrategyQueryPlugin_3", "hrmp-hrcs-formplugin");
                formView.showSuccessNotification(message, 3000);
                formView.sendFormAction(formView);
            }
        } catch (InterruptedException exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Builds one operation log entry with status '0' and a fixed description that points to the
     * monitor log. The exception only goes to LOGGER and is not stored in the entry. The entry is
     * tagged with the hrcs app id, the given entity number and the current user, then added
     * through ILogService.addBatchLog.
     */
    public static void writeOperationLog(String opKey, MultiLangEnumBridge operationName, Exception exception, String entityNum) {
        LOGGER.info("writeOperationLog,operationName:{},description:{},entityNum:{}", operationName, exception, entityNum);
        List<AppLogInfo> appLogInfoList = Lists.newArrayListWithExpectedSize(16);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setOpName(opKey, operationName);
        //错误
        appLogInfo.setStatus("0");
        // The description text is the same for every error; details of the failure are found only
        // through the LOGGER line above.
        appLogInfo.setOpDesc(new MultiLangEnumBridge("程序错误，请查看monitor日志。", "StrategyServiceHelper_0", "hrmp-hrcs-business"));
        appLogInfo.setBizObjID(entityNum);
        appLogInfo.setBizAppID(AppMetadataCache.getAppInfo("hrcs").getId());
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfoList.add(appLogInfo);
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);

    }

}
