/*
 * Stand-in for the platform's upgrade hook, called after an upgrade's SQL scripts have run.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
