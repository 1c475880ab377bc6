/*
 * Stand-in for the HR base platform's SQL helper, over the H2 databases of the DB stand-in.
 */
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class HRDBUtil {
    private HRDBUtil() {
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
