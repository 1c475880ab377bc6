/*
 * Stand-in for the HR base library's history-model service, over the platform metadata in the
 * store (bos_entitymeta: id, number, inheritpath = the ids of its ancestors, farthest first).
 * An entity's inheritance template is its nearest ancestor (or itself) whose number ends in "tpl".
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HisCommonService {
    private static final HisCommonService INSTANCE = new HisCommonService();

    private HisCommonService() {
    }

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityNumber) {
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_entitymeta");
        DynamicObject meta = metaHelper.queryOne("id,number,inheritpath", new QFilter[]{new QFilter("number", "=", entityNumber)});
        if (meta == null) {
            return null;
        }
        List<String> lineage = new ArrayList<>();
        String inheritPath = meta.getString("inheritpath");
        if (inheritPath != null && !inheritPath.isEmpty()) {
            Collections.addAll(lineage, inheritPath.split(","));
        }
        lineage.add(meta.getString("id"));
        for (int i = lineage.size() - 1; i >= 0; i--) {
            DynamicObject ancestor = metaHelper.queryOne(lineage.get(i).trim());
            if (ancestor != null && ancestor.getString("number").endsWith("tpl")) {
                return ancestor.getString("number");
            }
        }
        return null;
    }
}
