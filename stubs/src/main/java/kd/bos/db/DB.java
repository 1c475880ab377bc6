/*
 * Stand-in for the platform's raw SQL access: one H2 in-memory database per route, named without
 * regard to case. On a route's first use the schema scripts sql/<route>.sql (this module's tables)
 * and sql/other/<route>.sql (other apps' tables) found on the classpath are run.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    private DB() {
    }

    /** The open connection of the route's database, made and given its schema on first use. */
    public static synchronized Connection connection(DBRoute route) {
        String name = route.getRouteKey().toLowerCase(Locale.ROOT);
        return CONNECTIONS.computeIfAbsent(name, key -> {
            try {
                Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
                try (Statement statement = connection.createStatement()) {
                    for (String script : new String[]{"/sql/" + key + ".sql", "/sql/other/" + key + ".sql"}) {
                        if (DB.class.getResource(script) != null) {
                            statement.execute("RUNSCRIPT FROM 'classpath:" + script + "'");
                        }
                    }
                }
                return connection;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /** SQL function charindex(find, text): 1-based position of find in text, 0 when absent. */
    public static int charindex(String find, String text) {
        return find == null || text == null ? 0 : text.indexOf(find) + 1;
    }

    /** SQL function to_integer(value). */
    public static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[]{tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }
}
