/*
 * Covers both outcomes of CheckHrEnvUpdateService without any store data. As an upgrade step it is
 * expected to succeed at warning level, with a log and no error info, while doCheckHrEnv given
 * true is expected to fail with error text naming HRPRO and no log.
 */
package kd.hr.hrcs.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class CheckHrEnvUpdateServiceTest {

    @Test
    void hrEnvironmentWithoutAssignmentTableMatches() {
        UpgradeResult result = new CheckHrEnvUpdateService().afterExecuteSqlWithResult("1.0", "1", "hr", "x.sql");

        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertTrue(result.getLog().contains("匹配"));
        assertNull(result.getErrorInfo());
    }

    @Test
    void hrProEnvironmentFailsWithErrorInfo() {
        UpgradeResult result = new UpgradeResult();

        new CheckHrEnvUpdateService().doCheckHrEnv(true, result, 0, 60000L);

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("HRPRO"));
        assertNull(result.getLog());
    }
}
