/*
 * Runs SyncPermFilesTask on the StoreTest store through an anonymous subclass whose two feedback
 * hooks record their input instead of reporting it. The first test saves 2100 personnel files,
 * links five persons to users and runs the task. It then checks the recorded progress, the result,
 * the "hrcs" app cache and the enabled perm files. The second test checks that stop clears the
 * cached task id.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.StoreTest;

class SyncPermFilesTaskTest extends StoreTest {
    private final List<Integer> progress = new ArrayList<>();
    private final List<Map<String, Object>> customData = new ArrayList<>();
    private final IHRAppCache appCache = HRAppCache.get("hrcs");

    private final SyncPermFilesTask task = new SyncPermFilesTask() {
        @Override
        protected void feedbackProgress(int percent, String desc, Map<String, Object> data) {
            progress.add(percent);
        }

        @Override
        protected void feedbackCustomdata(Map<String, Object> data) {
            customData.add(data);
        }
    };

    @Test
    void pagesOfPersonnelFilesBecomePermFiles() {
        HRBaseServiceHelper files = new HRBaseServiceHelper("hspm_ermanfile");
        DynamicObject[] batch = new DynamicObject[2100];
        for (int i = 0; i < batch.length; i++) {
            long person = 7000L + i;
            // File i links person 7000 + i to org 100. Only i == 5 (person 7005) gets labor
            // relation status 22, which is not among the ids passed below, so that person's user
            // is expected to get no perm file.
            batch[i] = fill(files.generateEmptyDynamicObject(), "id", 60000L + i, "businessstatus", "1",
                    "person", ref(person), "org", ref(100L), "empentrel",
                    fill(new DynamicObject(new DynamicObjectType("empentrel")), "laborrelstatus", i == 5 ? 22L : 21L));
        }
        files.save(batch);
        // Each user id is the person id plus 10000. 7999 is the last file of the first thousand
        // and 9099 the last of all.
        for (long person : new long[]{7000L, 7001L, 7005L, 7999L, 9099L}) {
            save("hrpi_personuserrel", "person", person, "user", person + 10000L);
            save("bos_user", "id", person + 10000L, "name", "u" + person);
        }
        // User 17001 already has a disabled perm file at org 100, so it is expected as the one
        // update, not a new row.
        save("hrcs_userpermfile", "user", 17001L, "org", 100L, "permfileenable", "0");
        Map<String, Object> params = new HashMap<>();
        params.put("laborrelStatusIds", List.of(21L));

        task.setTaskId("T1");
        assertEquals("T1", appCache.get("syncPermFilesTaskId", String.class));
        task.execute(RequestContext.get(), params);

        // 48 and 95 are 1000 and 2000 of the 2100 files as rounded percentages.
        assertEquals(List.of(0, 48, 95, 100), progress);
        // The new users are 17000, 17999 and 19099, and the updated one is 17001.
        Map<String, Object> result = Map.of("success", true, "newCount", 3, "updCount", 1, "errorInfo", "");
        assertEquals(List.of(result), customData);
        assertEquals(result, appCache.get("syncPermFilesTask" + RequestContext.get().getCurrUserId(), Map.class));
        assertNull(appCache.get("syncPermFilesTaskId", String.class));
        // The four enabled rows are the three new ones plus the re-enabled one of user 17001.
        assertEquals(4, new HRBaseServiceHelper("hrcs_userpermfile").query("id",
                new QFilter[]{new QFilter("permfileenable", "=", "1")}).length);
    }

    @Test
    void stopClearsTheRunningTaskId() {
        task.setTaskId("T2");

        task.stop();

        assertNull(appCache.get("syncPermFilesTaskId", String.class));
    }
}
