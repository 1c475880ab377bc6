/*
 * Runs plain SQL through DB.query and turns the rows into id lists or one-to-many maps.
 * queryOneToManyKeyRel is the shared reader: it groups the values of one column under the value of
 * another. The fixed queries on the HMP route build on it to relate function types to business
 * fields, business fields to apps and types, and business types to apps. Every row handler wraps
 * an SQLException in a KDException with the SQL error code and the driver message.
 */
package kd.hr.hrcs.bussiness.formula;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRMapUtils;

public class FormulaDBHelper {

    /**
     * Reads every row of sql and maps each oneKey column value to the set of manyKey values seen
     * with it. Rows (f1,b1), (f1,b2), (f1,b1), (f2,b1) give {f1={b1,b2}, f2={b1}}, and the
     * repeated pair collapses in the set. oneKey and manyKey must match column aliases in the
     * SELECT.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Set<String>> queryOneToManyKeyRel(String sql, String oneKey, String manyKey, DBRoute dbRoute) {

        ResultSetHandler<Map<String, Set<String>>> callBackHanlder = rs -> {

            Map<String, Set<String>> resultMap = HRMapUtils.newHashMap();
            try {
                while (rs.next()) {
                    String key = rs.getString(oneKey);
                    // computeIfAbsent creates a set only on the first row for a key and reuses it
                    // afterwards.
                    Set<String> manyValues = resultMap.computeIfAbsent(key, val -> new HashSet<>(8));
                    manyValues.add(rs.getString(manyKey));
                }
                return resultMap;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL,
                    new Object[]{String.format("QUERY FAIL:%s", e.getMessage())});
            }
        };
        // No parameters are bound, so sql must be complete as given.
        return DB.query(dbRoute, sql, null, callBackHanlder);
    }

    /**
     * Returns FID of every row of tableName, read through the alias ID. With isDistinct repeats
     * are dropped; otherwise there is one entry per row.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<String> queryPkIds(String tableName, DBRoute dbRoute, boolean isDistinct) {
        ResultSetHandler<List<String>> callBackHanlder = rs -> {

            List<String> list = new ArrayList<>();
            try {
                while (rs.next()) {
                    list.add(rs.getString("ID"));
                }
                return list;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL,
                    new Object[]{String.format("QUERY FAIL:%s", e.getMessage())});
            }
        };
        String sql = isDistinct ? "SELECT DISTINCT FID ID FROM ".concat(tableName): "SELECT FID ID FROM ".concat(tableName);
        return DB.query(dbRoute, sql, null, callBackHanlder);
    }

    /**
     * Returns the fbasedataid values of the rows of tableName whose FID equals pkId; pkId is
     * appended to the SQL text without quotes, so it must be a numeric id string.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<String> queryEntryIds(String tableName, String pkId, DBRoute dbRoute, boolean isDistinct) {
        ResultSetHandler<List<String>> callBackHanlder = rs -> {

            List<String> list = new ArrayList<>();
            try {
                while (rs.next()) {
                    list.add(rs.getString("entryId"));
                }
                return list;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL,
                    new Object[]{String.format("QUERY FAIL:%s", e.getMessage())});
            }
        };
        String sql = isDistinct ? "SELECT DISTINCT fbasedataid entryId FROM ".concat(tableName).concat(" WHERE FID =").concat(pkId)
            : "SELECT fbasedataid entryId FROM ".concat(tableName).concat(" WHERE FID =").concat(pkId);
        return DB.query(dbRoute, sql, null, callBackHanlder);
    }

    /**
     * Maps each function type FID in t_hrcs_functiontypehrbf to the set of its fbasedataid
     * business field ids.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Set<String>> queryFunctiontypeMapBusinessfield(){
        String sql = "select FID functiontypeid, fbasedataid businessfieldid FROM t_hrcs_functiontypehrbf";
        return queryOneToManyKeyRel(sql, "functiontypeid", "businessfieldid", new DBRoute("HMP"));
    }

    /**
     * Keys each enabled business field with status C to the apps whose enabled app business type
     * with status C matches the field's business type, joined on fbusinesstypeid = fid.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Set<String>> queryBusinessFieldMapApp(){
        String sql = "SELECT A.fappid app, A.fbusinesstypeid businesstype, N.fbusinessfieldid businessfieldid "
            .concat("FROM t_hbss_appbusinesstype A, t_hbss_bussinessfield N ")
            .concat("WHERE A.fstatus = 'C' AND A.fenable = '1' ")
            .concat("AND N.fstatus = 'C' AND N.fenable = '1' ")
            .concat("AND A.fbusinesstypeid = N.fid");
        return queryOneToManyKeyRel(sql, "businessfieldid", "app", new DBRoute("HMP"));
    }

    /**
     * Maps each fbusinessfieldid of the enabled, status C rows of t_hbss_bussinessfield to the set
     * of fid of those rows.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Set<String>> queryBusinessFieldMapType(){
        String sql = "SELECT N.fid businesstype, N.fbusinessfieldid businessfieldid "
            .concat("FROM t_hbss_bussinessfield N ")
            .concat("WHERE N.fstatus = 'C'  AND N.fenable = '1'") ;
        return queryOneToManyKeyRel(sql, "businessfieldid", "businesstype", new DBRoute("HMP"));
    }

    /**
     * Maps each business type to the apps linked to it through enabled app business type rows with
     * status C.
     */
    private static Map<String, Set<String>> queryBusinessTypeMapApp() {
        String sql = "SELECT A.fappid app, A.fbusinesstypeid businesstype "
            .concat("FROM t_hbss_appbusinesstype A WHERE A.fstatus = 'C' AND A.fenable = '1'");
        return queryOneToManyKeyRel(sql, "businesstype", "app", new DBRoute("HMP"));
    }
}
