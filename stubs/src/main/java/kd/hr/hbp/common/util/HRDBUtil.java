/*
 * Stand-in for the HR base platform's SQL helper, over the H2 databases of the DB stand-in.
 */
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class HRDBUtil {
    private HRDBUtil() {
    }

    /** The query's rows, keyed by column label; timestamps are read as dates. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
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

    /** Runs the statement once per parameter row; the counts of rows changed, per row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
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
