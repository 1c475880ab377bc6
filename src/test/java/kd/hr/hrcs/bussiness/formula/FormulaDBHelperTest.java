/*
 * Checks the FormulaDBHelper readers against rows written straight into three tables on the hmp
 * route with plain SQL. Nothing here rolls these writes back, so before each test the three tables
 * are emptied and the same rows are inserted again. The rows link function types to business
 * fields, business fields to business types, and business types to apps. Some rows are disabled or
 * not in status C, and the expected results show that those rows are left out.
 */
package kd.hr.hrcs.bussiness.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

class FormulaDBHelperTest {
    private static final DBRoute HMP = new DBRoute("hmp");

    private static void run(String sql, Object[]... rows) {
        // Statements without placeholders get one empty parameter row, so each DELETE still runs
        // exactly once.
        HRDBUtil.executeBatch(HMP, sql, rows.length == 0 ? Collections.singletonList(new Object[0]) : Arrays.asList(rows));
    }

    @BeforeEach
    void saveRows() {
        run("DELETE FROM t_hrcs_functiontypehrbf");
        run("DELETE FROM t_hbss_bussinessfield");
        run("DELETE FROM t_hbss_appbusinesstype");
        run("INSERT INTO t_hrcs_functiontypehrbf (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                new Object[]{1, 10, 100}, new Object[]{2, 10, 101}, new Object[]{3, 10, 100}, new Object[]{4, 20, 100});
        run("INSERT INTO t_hbss_bussinessfield (fid, fbusinessfieldid, fstatus, fenable) VALUES (?, ?, ?, ?)",
                new Object[]{500, 100, "C", "1"}, new Object[]{501, 100, "C", "1"},
                new Object[]{502, 101, "A", "1"}, new Object[]{503, 101, "C", "0"});
        run("INSERT INTO t_hbss_appbusinesstype (fid, fappid, fbusinesstypeid, fstatus, fenable) VALUES (?, ?, ?, ?, ?)",
                new Object[]{1, "appA", 500, "C", "1"}, new Object[]{2, "appB", 501, "C", "1"},
                new Object[]{3, "appC", 501, "C", "0"}, new Object[]{4, "appD", 502, "C", "1"});
    }

    @Test
    void relationMapsHoldWhatTheEnabledRowsHold() {
        assertEquals(Map.of("10", Set.of("100", "101"), "20", Set.of("100")),
                FormulaDBHelper.queryFunctiontypeMapBusinessfield());
        // Field 101 drops out because its type 502 has status A and 503 is disabled. Type 500 is
        // not linked to any function-type row, but it still appears.
        assertEquals(Map.of("100", Set.of("500", "501")), FormulaDBHelper.queryBusinessFieldMapType());
        // appC is missing because its row is disabled. appD is missing because it hangs on type
        // 502, which is not in status C.
        assertEquals(Map.of("100", Set.of("appA", "appB")), FormulaDBHelper.queryBusinessFieldMapApp());
    }

    @Test
    void idReadersKeepOrDropRepeats() {
        List<String> all = FormulaDBHelper.queryPkIds("t_hrcs_functiontypehrbf", HMP, false);
        assertEquals(4, all.size());
        assertEquals(Set.of("10", "20"), Set.copyOf(all));
        // With distinct set to true, the four rows reduce to the two fids 10 and 20.
        assertEquals(2, FormulaDBHelper.queryPkIds("t_hrcs_functiontypehrbf", HMP, true).size());

        List<String> entries = FormulaDBHelper.queryEntryIds("t_hrcs_functiontypehrbf", "10", HMP, false);
        // The three entries of fid 10 include 100 twice. With distinct, the list reduces to 100
        // and 101.
        assertEquals(3, entries.size());
        assertEquals(Set.of("100", "101"), Set.copyOf(FormulaDBHelper.queryEntryIds("t_hrcs_functiontypehrbf", "10", HMP, true)));
        assertEquals(2, FormulaDBHelper.queryEntryIds("t_hrcs_functiontypehrbf", "10", HMP, true).size());
    }
}
