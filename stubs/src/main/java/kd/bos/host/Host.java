/*
 * Stand-in for the platform that loads this module's plug-ins: a short example host. It loads an
 * optional JSON data file into the store (through the module's own save calls) and runs its SQL,
 * calls the named start as the platform would (a scheduled task, an upgrade service, or a message
 * consumer written Class#method), then prints the result and the store's contents.
 *
 * Usage: Host <start> [data.json] [key=value ...]   (a value with a comma is a list of ids)
 * Data file: {"user": 1, "entities": {"<entity>": [{..}]}, "sql": {"<route>": ["..."]}, "message": {..}}
 * (a nested object is a reference, an array of objects holds entry rows, or multi-basedata rows
 * when they hold "fbasedataid")
 */
package kd.bos.host;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public final class Host {
    private static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Host <task or upgrade class | Class#method> [data.json] [key=value ...]");
            System.exit(2);
        }
        int next = 1;
        DynamicObject message = null;
        if (args.length > 1 && args[1].endsWith(".json")) {
            message = load(JSON.readTree(new File(args[1])));
            next = 2;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = next; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair.length < 2 ? "" : pair[1].contains(",") ? ids(pair[1]) : pair[1]);
        }
        Object result = start(args[0], params, message);
        print("result", result);
        print("store", DataStore.contents());
    }

    private static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    private static void print(String title, Object value) throws Exception {
        System.out.println("== " + title);
        System.out.println(JSON.writerWithDefaultPrettyPrinter().writeValueAsString(value));
    }

    /** Runs the start as the platform would and returns what it gives back. */
    static Object start(String start, Map<String, Object> params, DynamicObject message) throws Exception {
        String[] target = start.split("#", 2);
        Class<?> type = Class.forName(target[0]);
        if (target.length == 2) {
            Method method = type.getMethod(target[1], DynamicObject.class);
            Object owner = Modifier.isStatic(method.getModifiers()) ? null : instance(type);
            return method.invoke(owner, message);
        }
        Object instance = instance(type);
        if (instance instanceof AbstractTask) {
            AbstractTask task = (AbstractTask) instance;
            task.setTaskId(String.valueOf(params.getOrDefault("taskId", type.getSimpleName())));
            task.execute(RequestContext.get(), params);
            return "task " + type.getName() + " done";
        }
        if (instance instanceof IUpgradeService) {
            return ((IUpgradeService) instance).afterExecuteSqlWithResult((String) params.get("ver"),
                    (String) params.get("iteration"), (String) params.get("dbKey"), (String) params.get("sqlFileName"));
        }
        throw new IllegalArgumentException(start + " is neither a task, an upgrade service nor Class#method");
    }

    private static Object instance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Loads the data file into the store and the databases; returns its message record, if any. */
    static DynamicObject load(JsonNode data) {
        if (data.has("user")) {
            RequestContext.get().setCurrUserId(data.get("user").asLong());
        }
        Iterator<Map.Entry<String, JsonNode>> entities = data.path("entities").fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> entity = entities.next();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity.getKey());
            for (JsonNode node : entity.getValue()) {
                DynamicObject object = helper.generateEmptyDynamicObject();
                fill(object, node);
                helper.save(new DynamicObject[]{object});
            }
        }
        Iterator<Map.Entry<String, JsonNode>> routes = data.path("sql").fields();
        while (routes.hasNext()) {
            Map.Entry<String, JsonNode> route = routes.next();
            for (JsonNode sql : route.getValue()) {
                HRDBUtil.executeBatch(new DBRoute(route.getKey()), sql.asText(),
                        Collections.singletonList(new Object[0]));
            }
        }
        if (!data.has("message")) {
            return null;
        }
        DynamicObject message = new DynamicObject(new DynamicObjectType("message"));
        fill(message, data.get("message"));
        return message;
    }

    private static void fill(DynamicObject object, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isArray()) {
                if (value.path(0).has("fbasedataid")) {
                    object.set(field.getKey(), new MulBasedataDynamicObjectCollection());
                }
                for (JsonNode row : value) {
                    DynamicObject entry = new DynamicObject(new EntryType(field.getKey()));
                    fill(entry, row);
                    object.getDynamicObjectCollection(field.getKey()).add(entry);
                }
            } else if (value.isObject()) {
                DynamicObject reference = new DynamicObject(new DynamicObjectType(field.getKey()));
                fill(reference, value);
                object.set(field.getKey(), reference);
            } else {
                object.set(field.getKey(), value.isIntegralNumber() ? (Object) value.asLong()
                        : value.isNumber() ? new BigDecimal(value.asText())
                        : value.isBoolean() ? (Object) value.asBoolean() : value.isNull() ? null : value.asText());
            }
        }
    }
}
