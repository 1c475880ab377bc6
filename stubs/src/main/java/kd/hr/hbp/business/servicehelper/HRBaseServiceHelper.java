/*
 * Stand-in for the HR base platform's data helper of one entity, over the in-memory store:
 * save stores deep copies (new ids for objects and entry rows without one); query returns whole
 * objects that match every filter, in id order.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new MainEntityType(entityName));
    }

    /** The object's own entry collection (empty on a new object). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject object, String entryKey) {
        return object.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(new EntryType(entryKey));
    }

    /** The flat rows of queryOriginalArray as a data set, columns in select order. */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : queryOriginalArray(selectFields, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String item : selectFields.split(",")) {
                String[] names = item.trim().split("(?i)\\s+as\\s+|\\s+");
                values.put(names[names.length - 1].toLowerCase(java.util.Locale.ROOT), flat.get(names[names.length - 1]));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        DataStore.save(entityName, objects);
        return objects;
    }

    public DynamicObject[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] objects) {
        DataStore.save(entityName, objects);
    }

    public void delete(Object[] ids) {
        DataStore.delete(entityName, ids);
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, Arrays.stream(query("id", filters)).map(DynamicObject::getPkValue).toArray());
    }

    public void updateOne(DynamicObject object) {
        DataStore.save(entityName, object);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return queryOne("id", filters) != null;
    }

    public Object saveOne(DynamicObject object) {
        DataStore.save(entityName, object);
        return object.getPkValue();
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.find(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    /** The stored objects with these ids, in id order. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("id", new QFilter[]{new QFilter("id", "in", pks)});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("id", filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("id", filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.select(entityName, row -> QFilter.testAll(row, filters)).toArray(new DynamicObject[0]);
    }

    /**
     * Flat rows keyed by each select item as written ("x as y" or "x y" gives y); a reference gives its id.
     * When the items name an entry, there is one row per entry row that matches the filters, and
     * the entry's items are read from that row.
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        List<String[]> items = Arrays.stream(selectFields.split(","))
                .map(item -> item.trim().split("(?i)\\s+as\\s+|\\s+")).collect(Collectors.toList());
        List<String> heads = items.stream().map(names -> names[0].split("\\.")[0]).collect(Collectors.toList());
        return DataStore.selectPerEntryRow(entityName, heads, object -> QFilter.testAll(object, filters)).stream()
                .map(found -> {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
                    for (String[] names : items) {
                        String path = names[0];
                        int dot = path.indexOf('.');
                        Object head = dot < 0 ? null : found.get(path.substring(0, dot));
                        Object value = head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()
                                ? ((DynamicObjectCollection) head).get(0).get(path.substring(dot + 1)) : found.get(path);
                        row.set(names[names.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    return row;
                }).toArray(DynamicObject[]::new);
    }

    public String getEntityName() {
        return entityName;
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.select(entityName, row -> QFilter.testAll(row, filters)).size();
    }

    /**
     * The flat rows ordered by the given items of the stored objects (comma-separated; "desc" after
     * an item reverses it); rows split per entry row keep the stored order.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = DataStore.select(entityName, row -> QFilter.testAll(row, filters));
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        if (rows.length != objects.size()) {
            return queryOriginalCollection(selectFields, filters);
        }
        Comparator<Integer> order = (one, other) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<Integer> byItem = Comparator.comparing(index -> String.valueOf(objects.get(index).get(parts[0])));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byItem.reversed() : byItem);
        }
        DynamicObjectCollection ordered = new DynamicObjectCollection();
        IntStream.range(0, rows.length).boxed().sorted(order).forEach(index -> ordered.add(rows[index]));
        return ordered;
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(queryOriginalArray(selectFields, filters)));
        return rows;
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = query(selectFields, filters);
        return found.length == 0 ? null : found[0];
    }
}
