/*
 * Builds an optional QFilter for system callers that checks authorised orgs through
 * administrative-structure long numbers and history ids instead of plain org ids. The two
 * deprecated overloads delegate to the nine-argument method, defaulting the comparator to "in" and
 * the filter property to propKey. That method decides whether the configured and authorised
 * structure projects allow this shortcut and reads the long-number property from
 * hrcs_orgoptimconfig. It then loads the authorised orgs' rows from haos_adminorgstructure and
 * combines an id filter for orgs without subordinates with prefix filters for orgs that include
 * subordinates. A null return means the shortcut does not apply.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;

/**
 * 优化，组织，编码替换
 */
@ExcludeFromJacocoGeneratedReport
public class OrgOptimLongNumberHelper {
    private static final Log LOGGER = LogFactory.getLog(OrgOptimLongNumberHelper.class);
    /**
     * This is the one structure-project id for which the shortcut is allowed; both authorised
     * dimension values and configured structure projects are compared with it.
     */
    private static Long ADMIN_STRUCT_ID = 1010L;

    /**
     * @param entityNumber       调用实体
     * @param propKey            调用属性
     * @param propEntityNumber   调用属性实体
     * @param caller             调用方：sys系统，custom自定义
     * @param methodSource       调用源
     * @param structProjectMap   调用结构项
     * @param dimValues          用户可用维度值
     * @return qfilter
     */
    @Deprecated
    public static QFilter optim2LongNumber(String entityNumber, String propKey, String propEntityNumber,
                                           String caller,String methodSource,Map<Long,Long> structProjectMap,List<DimValue> dimValues){
        // Keeps the older signature with cp fixed to "in", so it always builds an inclusion
        // filter.
        return optim2LongNumberCommon(entityNumber,propKey,propEntityNumber,caller,methodSource,structProjectMap,dimValues,  "in");
    }

    /**
     *
     * @param entityNumber 调用实体
     * @param propKey 调用属性
     * @param propEntityNumber 调用属性实体
     * @param caller 调用方：sys系统，custom自定义
     * @param methodSource 调用源
     * @param structProjectMap 调用结构项
     * @param dimValues 用户可用维度值
     * @param cp 调用比较符
     * @return qfilter
     */
    @Deprecated
    public static QFilter optim2LongNumberCommon(String entityNumber, String propKey, String propEntityNumber,
                                                 String caller,String methodSource,Map<Long,Long> structProjectMap,List<DimValue> dimValues, String cp){
        // qfilterPropKey is taken to be propKey, so the id filter sits on the same property that
        // selects the configuration row.
        return optim2LongNumberCommon(entityNumber,propKey,propKey,propEntityNumber,caller,methodSource,structProjectMap,dimValues,cp);
    }

    /**
     *
     * @param entityNumber 调用实体
     * @param propKey 调用属性
     * @param qfilterPropKey 调用qfilter属性
     * @param propEntityNumber 调用属性实体
     * @param caller 调用方：sys系统，custom自定义
     * @param methodSource 调用源
     * @param structProjectMap 调用结构项
     * @param dimValues 用户可用维度值
     * @param cp 调用比较符
     * @return qfilter
     */
    public static QFilter optim2LongNumberCommon(String entityNumber, String propKey, String qfilterPropKey, String propEntityNumber,
                                                 String caller,String methodSource,Map<Long,Long> structProjectMap,List<DimValue> dimValues,String cp){
        // Any caller other than "sys" gets null before any data is read.
        if (!HRStringUtils.equals(caller, "sys")){
            return null;
        }
        LOGGER.info("OrgOptimLongNumberHelper entry entityNumber:{},propKey:{},propEntityNumber:{}",entityNumber,propKey,propEntityNumber);
        //判断能否基于编码优化，用户分配角色是否都分配管理架构
        Set<Long> authorStructs = dimValues.stream().map(dimValue -> dimValue.getStructProjectId()).collect(Collectors.toSet());
        // This is true only when every authorised value belongs to 1010; an empty dimValues list
        // gives an empty set and so false.
        boolean isOnlyAuthorAdminStruct = authorStructs.size()== 1 && authorStructs.contains(ADMIN_STRUCT_ID);
        //配置结构项是否只有管理架构
        boolean isConfigAdminStruct = !CollectionUtils.isEmpty(structProjectMap) && structProjectMap.containsKey(ADMIN_STRUCT_ID);
        boolean isOnlyConfigAdminStruct = isConfigAdminStruct && structProjectMap.size()==1;
        //只有配置管理架构，或者授权和配置都是管理架构，可进行优化
        boolean canOptim = isOnlyConfigAdminStruct || (isOnlyAuthorAdminStruct && isConfigAdminStruct);
        LOGGER.info("OrgOptimLongNumberHelper entityNumber:{},propKey:{}, canOptim:{}, structProjectMap:{},isConfigAdminStruct:{},isOnlyConfigAdminStruct:{}; authorStructs:{},isOnlyAuthorAdminStruct:{}. ",
                entityNumber,propKey,canOptim,structProjectMap,isConfigAdminStruct,isOnlyConfigAdminStruct,authorStructs,isOnlyAuthorAdminStruct);
        if(!canOptim){
            LOGGER.info("OrgOptimLongNumberHelper isOnlyAuthorAdminStruct:{},isOnlyConfigAdminStruct:{},unable to optim,return null. ",isOnlyAuthorAdminStruct,isOnlyConfigAdminStruct);
            return null;
        }
        //已配置，可用优化，使用长编码转换
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrcs_orgoptimconfig");
        QFilter typeQfilter = new QFilter("optimtype","=",methodSource);
        QFilter[] qfilters = null;
        // For list views the configuration row is keyed by the calling entity and field; for f7
        // lookups it is keyed by the referenced entity alone.
        if(HRStringUtils.equals(methodSource,"list")){
            QFilter entityQfilter = new QFilter("entitytype","=",entityNumber);
            QFilter propQfilter = new QFilter("propkey","=",propKey);
            qfilters = new QFilter[]{typeQfilter,entityQfilter,propQfilter};
        }else if(HRStringUtils.equals(methodSource,"f7")){
            QFilter entityQfilter = new QFilter("entitytype","=",propEntityNumber);
            qfilters = new QFilter[]{typeQfilter,entityQfilter};
        }

        // Only the first matching row's longnumberprop is read; no row means the method returns
        // null.
        DynamicObject configDyna = configHelper.queryOriginalOne("longnumberprop", qfilters);
        if(configDyna == null){
            LOGGER.info("OrgOptimLongNumberHelper no optomconfig exist ,return null.");
            return null;
        }
        String longNumberProp = configDyna.getString("longnumberprop");
        //若为f7参照，且不是id，则使用属性下的结构项编码
        if(HRStringUtils.equals(methodSource,"f7") && !HRStringUtils.equals(propKey,"id")){
            longNumberProp = propKey+".structlongnumber";
        }

        //取管理架构下的组织
        List<DimValue> adminOrgDimValues = dimValues.stream().filter(dimValue -> Objects.equals(dimValue.getStructProjectId(), ADMIN_STRUCT_ID)
                && HRStringUtils.isNotEmpty(dimValue.getDimVal()))
                .collect(Collectors.toList());
        //包含下级
        List<DimValue> containSubList = adminOrgDimValues.stream().filter(dimValue -> dimValue.isContainsSub()).collect(Collectors.toList());
        //不包含下级
        List<DimValue> noContainSubList = adminOrgDimValues.stream().filter(dimValue -> !dimValue.isContainsSub()).collect(Collectors.toList());
        //不包含下级的维度id
        Set<Long> noContainSubIdSet = noContainSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        //包含下级的维度id
        Set<Long> containSubIdSet = containSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        // Dimension values were parsed with Long.parseLong just above, so a non-numeric value
        // throws before any query runs.
        QFilter resultQfilter = null;
        //查询维度组织在管理架构下的长编码及历史id
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Both id sets are fetched in one query, limited to rows of structure project 1010.
        Set<Long> allOrgIds = Sets.newHashSet(noContainSubIdSet);
        allOrgIds.addAll(containSubIdSet);
        DynamicObjectCollection orgTeamHisDynColl = adminOrgHelper.queryOriginalCollection("orgteam.id,structlongnumber,orgteamhisid",
                new QFilter[]{new QFilter("orgteam.id", "in", allOrgIds),new QFilter("structproject.id","=",ADMIN_STRUCT_ID)});
        if(!CollectionUtils.isEmpty(noContainSubIdSet)){
            // Orgs without subordinates match by their own id or by any history id found for them.
            // Example with cp "in": org 5 with history id 7 gives qfilterPropKey in {5, 7}.
            Set<Long> orgTeamHisId = orgTeamHisDynColl.stream().filter(dyna -> noContainSubIdSet.contains(dyna.getLong("orgteam.id"))).map(dyna -> dyna.getLong("orgteamhisid")).collect(Collectors.toSet());
            orgTeamHisId.addAll(noContainSubIdSet);
            resultQfilter = new QFilter(qfilterPropKey,cp,orgTeamHisId);
        }
        // The prefix comparator follows cp: "not in" switches to "not like", and any other cp
        // keeps "like".
        String longNumberCp = "like";
        if(HRStringUtils.equals(cp,"not in")){
            longNumberCp = "not like";
        }
        if(!CollectionUtils.isEmpty(containSubIdSet)){
            // Orgs that include subordinates match by long-number prefix; rows with an empty long
            // number are logged and skipped.
            Set<String> longNumbers = orgTeamHisDynColl.stream().filter(dyna -> containSubIdSet.contains(dyna.getLong("orgteam.id"))).map(dyna -> dyna.getString("structlongnumber")).collect(Collectors.toSet());
            QFilter containSubQfilter = null;
            //循环组织编码，in使用or组合，否则使用and组合
            for(String longNumber :longNumbers){
                if(HRStringUtils.isEmpty(longNumber)){
                    LOGGER.error("OrgOptimLongNumberHelper longNumberError.longnumber is null");
                    continue;
                }
                if(containSubQfilter == null){
                    containSubQfilter = new QFilter(longNumberProp,longNumberCp,longNumber+"%");
                    continue;
                }
                // With "in" a record may start with any of the prefixes, so the prefixes are
                // OR-ed; with other comparators each prefix must be avoided, so they are AND-ed.
                // Example: "not in" with 01.02 and 01.05 gives not like 01.02% and not like
                // 01.05%.
                if(HRStringUtils.equals(cp,"in")){
                    containSubQfilter.or(new QFilter(longNumberProp,longNumberCp,longNumber+"%"));
                }else{
                    containSubQfilter.and(new QFilter(longNumberProp,longNumberCp,longNumber+"%"));
                }
            }
            if(resultQfilter == null){
                resultQfilter = containSubQfilter;
            }else{
                // The same rule joins the id filter and the prefix filter: OR for inclusion, AND
                // for exclusion.
                if(HRStringUtils.equals(cp,"in")){
                    resultQfilter.or(containSubQfilter);
                }else{
                    resultQfilter.and(containSubQfilter);
                }
            }
        }
        // This stays null when no admin-structure value with a non-empty dimVal was authorised.
        return resultQfilter;
    }


}
