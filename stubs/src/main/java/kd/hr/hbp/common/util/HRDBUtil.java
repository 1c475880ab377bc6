/*
 * Stand-in for the HR base platform's SQL helper, over the H2 databases of the DB stand-in. An
 * "update <table> set <col> = ?, ... where <col> = ?" on a table that metadata/tables.properties
 * maps to an entity (table=entity:column=property,...) is applied to that entity in the store.
 */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRDBUtil {
    private HRDBUtil() {
    }

    /** The query's rows, keyed by column label; timestamps are read as dates. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    values.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT),
                            value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    private static final Properties TABLES = new Properties();
    private static final Pattern UPDATE = Pattern.compile("(?i)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*");

    static {
        try (InputStream in = HRDBUtil.class.getResourceAsStream("/metadata/tables.properties")) {
            if (in != null) {
                TABLES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    /** Applies a mapped update to the entity in the store; the counts of rows changed, per row. */
    private static int[] updateStore(Matcher update, List<Object[]> paramsList) {
        String[] mapping = TABLES.getProperty(update.group(1).toLowerCase(Locale.ROOT)).split(":", 2);
        Map<String, String> columns = new HashMap<>();
        for (String pair : mapping[1].split(",")) {
            columns.put(pair.split("=")[0].trim(), pair.split("=")[1].trim());
        }
        String[] sets = update.group(2).split(",");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(mapping[0]);
        int[] counts = new int[paramsList.size()];
        for (int row = 0; row < paramsList.size(); row++) {
            Object[] params = paramsList.get(row);
            DynamicObject object = helper.queryOne(params[sets.length]);
            // In this stub, when the where column does not map to the id property, every row is
            // skipped and counted 0, whereas a real SQL update would change whichever rows match
            // that column.
            if (object == null || !columns.get(update.group(3).toLowerCase(Locale.ROOT)).equals("id")) {
                continue;
            }
            for (int i = 0; i < sets.length; i++) {
                Object value = params[i] instanceof Timestamp ? new Date(((Timestamp) params[i]).getTime()) : params[i];
                object.set(columns.get(sets[i].split("=")[0].trim().toLowerCase(Locale.ROOT)), value);
            }
            helper.save(new DynamicObject[]{object});
            counts[row] = 1;
        }
        return counts;
    }

    /** Runs the statement once per parameter row; the counts of rows changed, per row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Matcher update = UPDATE.matcher(sql);
        if (update.matches() && TABLES.containsKey(update.group(1).toLowerCase(Locale.ROOT))) {
            return updateStore(update, paramsList);
        }
        try (PreparedStatement statement = DB.connection(route).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
