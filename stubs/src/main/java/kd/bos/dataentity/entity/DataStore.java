/*
 * Stand-in for the platform's ORM storage: one in-memory store for the JVM, entity number ->
 * objects by id. It keeps deep copies, hands out deep copies, gives new ids from one sequence, and
 * reads the reference metadata (metadata/references.properties) that lets a raw id be read through.
 */
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.entity.EntryType;

public final class DataStore {
    private static final Comparator<Object> ID_ORDER = (a, b) -> a instanceof Long && b instanceof Long
            ? Long.compare((Long) a, (Long) b) : a.toString().compareTo(b.toString());
    /**
     * One counter serves every entity, and assignIds moves it past any larger numeric id that is
     * saved, so later new ids never collide with it.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);
    private static final Properties REFERENCES = new Properties();
    private static final Properties VIEWS = new Properties();
    /**
     * Everything lives in static memory of this JVM, so no data outlasts the process as a
     * database's would, and restore replaces this map whole.
     */
    private static Map<String, TreeMap<Object, DynamicObject>> entities = new TreeMap<>();

    static {
        for (Object[] file : new Object[][]{{"/metadata/references.properties", REFERENCES}, {"/metadata/views.properties", VIEWS}}) {
            try (InputStream in = DataStore.class.getResourceAsStream((String) file[0])) {
                if (in != null) {
                    ((Properties) file[1]).load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A view (metadata/views.properties: view=base.entrykey:viewprop=entryprop,...) serves the entry
     * rows of its base entity: {base, entry key, view property -> entry property}, or null.
     */
    private static Object[] view(String entity) {
        String line = VIEWS.getProperty(entity);
        if (line == null) {
            return null;
        }
        String[] parts = line.split(":", 2);
        String[] base = parts[0].split("\\.");
        Map<String, String> names = new LinkedHashMap<>();
        for (String pair : parts.length < 2 ? new String[0] : parts[1].split(",")) {
            String[] names2 = pair.trim().split("=");
            names.put(names2[0].trim(), names2[1].trim());
        }
        return new Object[]{base[0], base[1], names};
    }

    /** The view objects of the base's entry rows: one per row, with the row's id. */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> viewRows(String entity, Object[] view) {
        Map<String, String> names = (Map<String, String>) view[2];
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject header : entities.getOrDefault((String) view[0], new TreeMap<>(ID_ORDER)).values()) {
            Object entries = header.values.get((String) view[1]);
            for (DynamicObject entry : entries instanceof DynamicObjectCollection ? (DynamicObjectCollection) entries
                    : new DynamicObjectCollection()) {
                DynamicObject row = new DynamicObject(new kd.bos.entity.MainEntityType(entity));
                entry.values.forEach((key, value) -> row.values.put(key, DynamicObject.copyValue(value)));
                names.forEach((viewName, entryName) -> row.values.put(viewName, DynamicObject.copyValue(entry.values.get(entryName))));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Writes view objects back into the entry rows of their base headers. */
    @SuppressWarnings("unchecked")
    private static void saveViewRows(Object[] view, DynamicObject... objects) {
        Map<String, String> names = (Map<String, String>) view[2];
        for (DynamicObject object : objects) {
            for (DynamicObject header : entities.getOrDefault((String) view[0], new TreeMap<>(ID_ORDER)).values()) {
                Object entries = header.values.get((String) view[1]);
                if (!(entries instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject entry : (DynamicObjectCollection) entries) {
                    if (key(entry.getPkValue()).equals(key(object.getPkValue()))) {
                        object.values.forEach((name, value) -> entry.values.put(names.getOrDefault(name, name),
                                DynamicObject.copyValue(value)));
                    }
                }
            }
        }
    }

    private DataStore() {
    }

    /** The entity that reference property {@code property} of type {@code typeName} points to, or null. */
    static String referenceTarget(String typeName, String property) {
        return REFERENCES.getProperty(typeName + "." + property);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id == null ? "" : id.toString().trim();
        // A numeric string of up to 18 digits and the equal Long give one key, so "42" and 42L
        // reach the same stored object.
        return text.matches("-?\\d{1,18}") ? Long.valueOf(text) : text;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    private static void assignIds(DynamicObject object) {
        Object id = object.values.get("id");
        if (isEmptyId(id)) {
            object.set("id", nextId());
        } else if (key(id) instanceof Long) {
            SEQUENCE.accumulateAndGet((Long) key(id), Math::max);
        }
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    /** The entry rows of a stored object are typed "entity.entrykey", so their references can be listed. */
    private static DynamicObject typedEntries(String typeName, DynamicObject object) {
        object.values.replaceAll((key, value) -> {
            if (!(value instanceof DynamicObjectCollection) || value instanceof MulBasedataDynamicObjectCollection) {
                return value;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject typed = new DynamicObject(new EntryType(typeName + "." + key));
                typed.values.putAll(row.values);
                rows.add(typedEntries(typeName + "." + key, typed));
            }
            return rows;
        });
        return object;
    }

    public static synchronized void save(String entity, DynamicObject... objects) {
        // A view entity stores nothing itself: its objects are written into base entry rows whose
        // ids match, and an object that matches no row is dropped without error.
        if (view(entity) != null) {
            saveViewRows(view(entity), objects);
            return;
        }
        TreeMap<Object, DynamicObject> rows = entities.computeIfAbsent(entity, e -> new TreeMap<>(ID_ORDER));
        for (DynamicObject object : objects) {
            assignIds(object);
            rows.put(key(object.getPkValue()), typedEntries(entity, object.copy()));
        }
    }

    public static synchronized void delete(String entity, Object... ids) {
        TreeMap<Object, DynamicObject> rows = entities.get(entity);
        for (Object id : ids) {
            // Unknown entities and null, empty or zero ids are skipped without error.
            if (rows != null && !isEmptyId(id)) {
                rows.remove(key(id));
            }
        }
    }

    /** Copies every property of one object onto another. */
    public static void copyValues(DynamicObject from, DynamicObject to) {
        from.values.forEach((key, value) -> to.values.put(key, DynamicObject.copyValue(value)));
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        if (view(entity) != null) {
            return viewRows(entity, view(entity)).stream().filter(row -> !isEmptyId(id) && key(row.getPkValue()).equals(key(id)))
                    .findFirst().orElse(null);
        }
        TreeMap<Object, DynamicObject> rows = entities.get(entity);
        DynamicObject found = rows == null || isEmptyId(id) ? null : rows.get(key(id));
        return found == null ? null : found.copy();
    }

    /** Copies of the stored objects that pass the test, in id order. */
    public static synchronized List<DynamicObject> select(String entity, Predicate<DynamicObject> test) {
        List<DynamicObject> found = new ArrayList<>();
        Object[] view = view(entity);
        for (DynamicObject row : view != null ? viewRows(entity, view) : entities.getOrDefault(entity, new TreeMap<>(ID_ORDER)).values()) {
            if (test.test(row)) {
                found.add(row.copy());
            }
        }
        return found;
    }

    /**
     * Copies of the stored objects that pass the test, split per row of the first entry named in
     * heads that the object holds: each copy keeps only that row.
     */
    public static synchronized List<DynamicObject> selectPerEntryRow(String entity, List<String> heads,
            Predicate<DynamicObject> test) {
        List<DynamicObject> found = new ArrayList<>();
        // The test runs twice, once on the whole object and then on each single-row copy, so a row
        // is kept only when both pass.
        for (DynamicObject object : select(entity, test)) {
            String entryKey = heads.stream().filter(head -> object.values.get(head) instanceof DynamicObjectCollection
                    && !(object.values.get(head) instanceof MulBasedataDynamicObjectCollection)).findFirst().orElse(null);
            if (entryKey == null) {
                found.add(object);
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) object.values.get(entryKey)) {
                DynamicObject single = object.copy();
                DynamicObjectCollection rows = new DynamicObjectCollection();
                rows.add(row);
                single.values.put(entryKey, rows);
                if (test.test(single)) {
                    found.add(single);
                }
            }
        }
        return found;
    }

    /** The path from the entity to property propKey (its entry key first when an entry holds it), or null. */
    public static synchronized String locate(String entity, String propKey) {
        String head = propKey.split("\\.")[0];
        // The path is found only from stored objects, so an entity with no saved rows gives null,
        // where the platform reads it from metadata.
        for (DynamicObject row : entities.getOrDefault(entity, new TreeMap<>(ID_ORDER)).values()) {
            if (row.values.containsKey(head)) {
                return propKey;
            }
            for (Map.Entry<String, Object> value : row.values.entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) value.getValue())
                        .stream().anyMatch(entry -> entry.values.containsKey(head))) {
                    return value.getKey() + "." + propKey;
                }
            }
        }
        return null;
    }

    /** The whole store, copied, for a transaction to put back. */
    public static synchronized Object snapshot() {
        // Transactions are imitated by a deep copy of the whole store, so restoring it discards
        // every write made since, from any thread, not just the transaction's own.
        Map<String, TreeMap<Object, DynamicObject>> copy = new TreeMap<>();
        entities.forEach((entity, rows) -> {
            TreeMap<Object, DynamicObject> copied = new TreeMap<>(ID_ORDER);
            rows.forEach((id, row) -> copied.put(id, row.copy()));
            copy.put(entity, copied);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        entities = (Map<String, TreeMap<Object, DynamicObject>>) snapshot;
    }

    /** The store's contents as plain maps and lists, for printing. */
    public static synchronized Map<String, List<Object>> contents() {
        Map<String, List<Object>> plain = new LinkedHashMap<>();
        entities.forEach((entity, rows) -> {
            List<Object> list = new ArrayList<>();
            rows.values().forEach(row -> list.add(toPlain(row)));
            plain.put(entity, list);
        });
        return plain;
    }

    static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values.forEach((key, v) -> map.put(key, toPlain(v)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> list.add(toPlain(row)));
            return list;
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value;
    }
}
