/*
 * Reads of the users' permission files (hrcs_userpermfile).
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Every method is static and each call builds its own HRBaseServiceHelper, so no state is kept
 * between calls.
 */
public class PermFilesServiceHelper {

    /**
     * 根据权限档案获取对应的用户
     *
     * @param permFileIds 权限档案ID
     * @return Map<权限档案ID, 用户ID>，无用户的档案不在其中
     */
    public static Map<Long, Long> getPermFileUserMapByPermFile(List<Long> permFileIds) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Only id and user are read, and the id list itself is the filter, so ids that match no
        // record simply add nothing to the result.
        DynamicObject[] permFiles = permFileHelper.queryOriginalArray("id,user",
                new QFilter[]{new QFilter("id", "in", permFileIds)});
        // The map is sized to the number of rows read, which caps how many entries it can hold.
        Map<Long, Long> permFileUserMap = new HashMap<>(permFiles.length);
        for (DynamicObject permFile : permFiles) {
            // A user value of 0 means the file has no user, so such files get no key; for example,
            // file 11 with user 501 and file 12 with user 0 give {11=501}.
            if (permFile.getLong("user") != 0L) {
                permFileUserMap.put(permFile.getLong("id"), permFile.getLong("user"));
            }
        }
        return permFileUserMap;
    }
}
