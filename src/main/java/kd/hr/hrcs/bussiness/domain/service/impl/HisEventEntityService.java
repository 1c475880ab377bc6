/*
 * Validates registrations of event entity groups, each of which ties three entity metadata records
 * together: an event entity, a business event relation entity and a history event relation entity.
 * The one shared instance supplies an F7 lookup filter that limits each of the three fields to
 * entities inheriting from a fixed template. It then checks a registration before saving: all
 * three entities filled, the same business app for all three, none reused by another registration,
 * and whether changing a stored registration runs into data already written. checkIsRef builds the
 * message shown when a group cannot be deleted because apps or entities still point at it. All
 * data is read through EventEntityRepository, and no state is kept besides the singleton.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.Conditional;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

public class HisEventEntityService implements HisSystemConstants {

    /**
     * checkRepeat collects three ids per other registration, so its list is pre-sized to the
     * record count times this; for 4 records the expected size is 12.
     */
    private static final Integer INITSIZE = 3;
    /**
     * Created lazily in getInstance; volatile so a thread reading it outside the lock sees a fully
     * built instance.
     */
    private static volatile HisEventEntityService service =null;

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the second check inside the lock stops two racing threads from each creating one.
     */
    public static HisEventEntityService getInstance() {
        if (service == null) {
            synchronized (HisEventEntityService.class) {
                if (service == null) {
                    service = new HisEventEntityService();
                }
            }
        }
        return service;
    }

    /**
     * Builds the F7 filter for one of the three entity fields. The field name picks a template
     * number, that template's metadata id is read from bos_entitymeta, and every metadata whose
     * inheritpath matches that id by like is collected. The returned filter limits dentityid to
     * those ids.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public QFilter setF7QFilter(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Always-true base so the switch can add its condition with and; a field name outside the
        // three cases leaves it with no number condition.
        QFilter qFilter = QFilter.of("1==1");

        switch (fieldKey) {
            case "evententity":
                qFilter.and(new QFilter("number", "=", "hbp_eventtpl"));
                break;
            case "busevententity":
                qFilter.and(new QFilter("number", "=", "hbp_busieventreltpl"));
                break;
            case "hisevententity":
                qFilter.and(new QFilter("number", "=", "hbp_eventrelhistpl"));
                break;
            default:
                break;
        }

        DynamicObject dy = EventEntityRepository.getOriginalDynamicObject("bos_entitymeta", qFilter, "id");
        String parentId = dy.getString("id");
        QFilter inheritpath = QFilter.like("inheritpath", parentId);
        DynamicObject[] dys = EventEntityRepository.getOriginalDynamicObjects("bos_entitymeta", inheritpath, "id");
        List<String> fidList = Arrays.stream(dys).map(dynamicObject -> dynamicObject.getString("id")).collect(Collectors.toList());
        return new QFilter("dentityid", "in", fidList);
    }

    /**
     * Returns true only for a stored registration (fromDatabase) whose entity ids differ from the
     * new ones and whose previously stored business event relation entity already has at least one
     * row. New records and unchanged records return false.
     */
    public boolean checkModify(boolean fromDatabase, DynamicObject buseventDy, DynamicObject eventDy, DynamicObject hiseventDy, Long id) {

        if (fromDatabase) {

            QFilter ffid = new QFilter("id", "=", id);
            DynamicObject dy = EventEntityRepository.getOriginalDynamicObject("hrcs_evententityreg", ffid, "name,number,evententity,busevententity,hisevententity");
            String eventOldId = dy.getString("evententity");
            String buseventOldId = dy.getString("busevententity");
            String hiseventOldId = dy.getString("hisevententity");
            String eventNewId = eventDy.getString("id");
            String buseventNewId = buseventDy.getString("id");
            String hiseventNewId = hiseventDy.getString("id");

            // Ids are compared as strings; when all three match nothing changed, so the data check
            // is not run.
            if (eventOldId.equals(eventNewId) && buseventOldId.equals(buseventNewId) && hiseventOldId.equals(hiseventNewId)) {
                return false;
            }

            // Uses the stored busevententity, not the new one, so the row check targets the entity
            // currently registered.
            String buseventEntity = dy.getString("busevententity");
            DynamicObject dynamicObject = EventEntityRepository.getDynamicObjectById(buseventEntity, "bos_entityobject");
            String entity = dynamicObject.getString("number");
            // The always-true filter makes isExists test whether that entity has any row at all.
            QFilter qFilter = QFilter.of("1==1");
            return EventEntityRepository.isExists(entity, qFilter);
        } else {
            return false;
        }
    }


    /**
     * Collects one message for each entity of this registration that another registration already
     * uses in any of its three columns; an empty list means no conflict. Records with this id are
     * excluded so a saved registration does not clash with itself.
     */
    public List<String> checkRepeat(Long id, DynamicObject buseventEntity, DynamicObject eventEntity, DynamicObject hiseventEntity) {
        List<String> errMsgList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("id", "!=", id);
        DynamicObject[] result = EventEntityRepository.getOriginalDynamicObjects("hrcs_evententityreg", qFilter, "name,number,evententity,busevententity,hisevententity");
        List<String> dataList = Lists.newArrayListWithExpectedSize(result.length * INITSIZE);
        // Flattens the three columns of every other record into one list, so an id used elsewhere
        // as an event entity still counts when it is the history entity here.
        Arrays.stream(result).forEach(data -> {
            dataList.add(data.getString("busevententity"));
            dataList.add(data.getString("evententity"));
            dataList.add(data.getString("hisevententity"));
        });

        String buseventEntityId = buseventEntity.getString("id");
        String eventEntityId = eventEntity.getString("id");
        String hiseventEntityId = hiseventEntity.getString("id");

        if (dataList.contains(buseventEntityId)) {
            String eventGroupName = this.getEventEntityName(buseventEntityId, result);
            // A match whose owning registration has an empty name adds no message.
            if (StringUtils.isNotEmpty(eventGroupName)) {
                String buseventEntityMsg = String.format(Locale.ROOT,ResManager.loadKDString("业务事务关系实体已被 “%s” 事务组引用。", "HisEventEntityService_17", "hrmp-hrcs-business"),eventGroupName);
                errMsgList.add(buseventEntityMsg);
            }
        }

        if (dataList.contains(eventEntityId)) {
            String eventGroupName = this.getEventEntityName(eventEntityId, result);
            if (StringUtils.isNotEmpty(eventGroupName)) {
                String eventEntityMsg= String.format(Locale.ROOT,
                    ResManager.loadKDString("事务实体已被 “%s” 事务组引用。", "HisEventEntityService_18", "hrmp-hrcs-business"),
                    eventGroupName);
                errMsgList.add(eventEntityMsg);
            }
        }

        if (dataList.contains(hiseventEntityId)) {
            String eventGroupName = this.getEventEntityName(hiseventEntityId, result);
            if (StringUtils.isNotEmpty(eventGroupName)) {
                String hiseventEntityMsg= String.format(Locale.ROOT,
                    ResManager.loadKDString("历史版本事务关系实体已被 “%s” 事务组引用。", "HisEventEntityService_19", "hrmp-hrcs-business"),
                    eventGroupName);
                errMsgList.add(hiseventEntityMsg);
            }
        }
        return errMsgList;
    }

    /**
     * Returns the name of the first record that uses tableId in any of the three columns, or null
     * when none does.
     */
    private String getEventEntityName(String tableId, DynamicObject[] result) {
        for (DynamicObject data : result) {
            if (tableId.equals(data.getString("busevententity")) || tableId.equals(data.getString("evententity")) || tableId.equals(data.getString("hisevententity"))) {
                return data.getString("name");
            }
        }
        return null;
    }

    /**
     * Finds what blocks deleting event group id: entities (hrcs_entityevent) and apps
     * (hrcs_appdefaultevent) that reference it, kept as sets of names so repeats appear once. Both
     * sets and the group name go to assemleMsg, and an empty result means nothing references the
     * group.
     */
    public String checkIsRef(Long id, String name) {

        QFilter entityFilter = new QFilter("evententity", "=", id);

        // 判断实体表单是否有引用
        DynamicObject[] entityResult = EventEntityRepository.getDynamicObjects("hrcs_entityevent", entityFilter, "entity.name");
        Set<String> entityNames = Arrays.stream(entityResult).map(dy -> dy.getString("entity.name")).collect(Collectors.toSet());

        // 判断应用是否有引用
        QFilter appFilter = new QFilter("evententity", "=", id);
        DynamicObject[] appResult = EventEntityRepository.getDynamicObjects("hrcs_appdefaultevent", appFilter, "actionapp.name");
        Set<String> appNames = Arrays.stream(appResult).map(dy -> dy.getString("actionapp.name")).collect(Collectors.toSet());

        return assemleMsg(appNames, entityNames, name);
    }

    /**
     * Each name is wrapped in quotes and followed by the list separator; after the loop the
     * trailing separator is dropped and a label is appended. Apps A and B give “A”、“B” plus the
     * app label. The two-part template is used when both apps and entities exist, otherwise the
     * one-part template. With neither, msg stays empty.
     */
    @SuppressWarnings("checkstyle:StringLiteralEquality")
    private String assemleMsg(Set<String> appNames, Set<String> entityNames, String name) {

        StringBuilder appMsg = new StringBuilder();
        StringBuilder entityMsg = new StringBuilder();
        String msg = "";

        if (appNames.size() > 0) {
            for (String appName :
                appNames) {
                appName = "“" + appName + "”、";
                appMsg.append(appName);
            }
            // deleteCharAt removes the last character, the separator after the final name; the
            // size check above keeps this off an empty builder.
            appMsg.deleteCharAt(appMsg.length()-1).append(ResManager.loadKDString("应用", "HisEventEntityService_20", "hrmp-hrcs-business"));
        }

        if (entityNames.size() > 0) {
            for (String entityName :
                entityNames) {
                entityName = "“" + entityName + "”、";
                entityMsg.append(entityName);
            }
            entityMsg.deleteCharAt(entityMsg.length()-1).append(ResManager.loadKDString("实体", "HisEventEntityService_21", "hrmp-hrcs-business"));
        }

        if (appMsg.length() > 0) {
            if (entityMsg.length() > 0) {
                msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%1$s”事务组：删除失败，已被%2$s、%3$s引用。", "HisEventEntityService_9", "hrmp-hrcs-business"),
                    name, appMsg, entityMsg);
            } else {
                msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%1$s”事务组：删除失败，已被%2$s引用。", "HisEventEntityService_22", "hrmp-hrcs-business"),
                    name, appMsg);
            }
        } else {
            if (entityMsg.length() > 0) {
                msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%1$s”事务组：删除失败，已被%2$s引用。", "HisEventEntityService_22", "hrmp-hrcs-business"),
                    name, entityMsg);
            }
        }
            return msg;
    }

    /**
     * True only when the bizappid records of all three entities carry the same number.
     */
    public boolean checkBizApp(DynamicObject buseventEntity, DynamicObject eventEntity, DynamicObject hiseventEntity) {

        DynamicObject busDy = buseventEntity.getDynamicObject("bizappid");
        DynamicObject evnDy = eventEntity.getDynamicObject("bizappid");
        DynamicObject hisDy = hiseventEntity.getDynamicObject("bizappid");
        String busApp = busDy.getString("number");
        String evnApp = evnDy.getString("number");
        String hisApp = hisDy.getString("number");

        return busApp.equals(evnApp) && busApp.equals(hisApp);

    }

    /**
     * Returns true when something required is missing: any of the three entities empty, or the
     * or-chain finding an empty number, name or entity number. false means everything is filled.
     */
    public boolean checkMustFill(String name, String number,DynamicObject busevententity,DynamicObject evententity,DynamicObject hisevententity) {
        if (!ObjectUtils.isEmpty(busevententity) && !ObjectUtils.isEmpty(evententity) && !ObjectUtils.isEmpty(hisevententity)) {
            return Conditional.getNew(() -> HRStringUtils.isEmpty(number))
                .or(() -> HRStringUtils.isEmpty(name))
                .or(() -> HRStringUtils.isEmpty(busevententity.getString("number")))
                .or(() -> HRStringUtils.isEmpty(evententity.getString("number")))
                .or(() -> HRStringUtils.isEmpty(hisevententity.getString("number")))
                .getValue();
        }
        return true;
    }

}
