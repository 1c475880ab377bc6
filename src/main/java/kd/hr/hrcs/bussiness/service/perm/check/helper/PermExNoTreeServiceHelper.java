/*
 * Turns dimension values into DimValueSubInfo lists for non-tree dimensions, one method for the
 * include side and one for the exclude side. Every entry is built from the value string with false
 * as its second argument, and each call returns a new list.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hrcs.common.model.DimValue;

import org.apache.commons.collections4.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class PermExNoTreeServiceHelper {
    /**
     * 取包含的维度值
     * @param list 维度值
     * @param allBdValues 全部基础资料值
     * @return 维度值子信息
     */
    public static List<DimValueSubInfo> inDimValue2SubInfo(List<DimValue> list, List<String> allBdValues){
        List<DimValueSubInfo> subInfos = Lists.newArrayListWithExpectedSize(16);
        // Falls back to the full allBdValues list when list is null or empty, or when
        // PermTreeDimServiceHelper.hasAllOrNotNullDimValule reports true for it; in those cases
        // the include side never narrows.
        if(!CollectionUtils.isEmpty(list) && !PermTreeDimServiceHelper.hasAllOrNotNullDimValule(list)){
            for(DimValue dimValue:list){
                subInfos.add(new DimValueSubInfo(dimValue.getDimVal(),false));
            }
        }else {
            //返回全部
            for(String val:allBdValues){
                subInfos.add(new DimValueSubInfo(val,false));
            }
        }
        return subInfos;
    }

    /**
     * 取不包含的维度值
     * @param list 维度值
     * @return 维度值子信息
     */
    public static List<DimValueSubInfo> exDimValue2SubInfo(List<DimValue> list){
        // A null or empty exclude list means nothing is excluded, so an empty list comes back
        // rather than all values.
        if(CollectionUtils.isEmpty(list)){
            //返回没有
            return Lists.newArrayList();
        }
        List<DimValueSubInfo> subInfos = Lists.newArrayListWithExpectedSize(16);
        for(DimValue dimValue:list){
            subInfos.add(new DimValueSubInfo(dimValue.getDimVal(),false));
        }
        return subInfos;
    }
}
