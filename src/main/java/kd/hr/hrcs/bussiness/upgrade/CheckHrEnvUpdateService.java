/*
 * Upgrade check that treats the environment as HR Pro when the "hr" database route contains table
 * t_hrpi_assignment. In that case it marks the result failed, logs the error and then keeps the
 * upgrade thread asleep before returning. Otherwise it returns success with a log message.
 * doCheckHrEnv takes the environment flag and the wait settings as arguments, so it can run with
 * values other than the defaults that afterExecuteSqlWithResult passes.
 */
package kd.hr.hrcs.bussiness.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 本服务用于升级时判断要做升级的环境和补丁包是否环境匹配。HR pro的环境不能直接安装HR补丁。
 */
public class CheckHrEnvUpdateService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(CheckHrEnvUpdateService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 返回结果
        UpgradeResult result = new UpgradeResult();
        // 默认警告
        result.setEl("warning");

        // The table lookup runs once per call, before the check, and its answer is passed in as a
        // plain flag.
        boolean isHrProEnv = this.isHrProEnv();

        // 默认等待 20 次，每次 60000 毫秒
        doCheckHrEnv(isHrProEnv, result, 20, 60000L);

        return result;
    }


    /**
     * 判断环境和补丁包是否环境匹配。HR pro的环境不能直接安装HR补丁。
     * @param isHrProEnv  当前环境信息： true-HR Pro；
     * @param result      返回升级结果对象；
     * @param sleepCount  不匹配时的等待次数；
     * @param sleepTimeMillis 每次等待的毫秒数；
     */
    public void doCheckHrEnv(boolean isHrProEnv, UpgradeResult result, int sleepCount, long sleepTimeMillis) {
        LOGGER.info(ResManager.loadKDString("开始检查HR补丁包是否和环境匹配。",
                "CheckHrEnvUpdateService_0", "hrmp-hrcs-business"));

        if (isHrProEnv) { // 当前环境为 HR Pro，不可安装 HR 补丁包。
            // The failure and its error text are written before the wait, but the result only
            // reaches the caller after every sleep has finished.
            result.setSuccess(false);

            String resultErrorStr = ResManager.loadKDString("当前环境为【HRPRO】环境，与当前补丁包【HR】不匹配，请检查，请手动停止升级，并立刻联系HR产品部/交付工具与战略客户支持部/战略客户架构支持部。",
                    "CheckHrEnvUpdateService_1", "hrmp-hrcs-business");
            result.setErrorInfo(resultErrorStr);
            LOGGER.error(resultErrorStr);

            // 记录失败后阻塞 sleepCount * sleepTimeMillis 毫秒，默认参数下为 20 分钟
            for (int idx = 0; idx < sleepCount; idx++) {
                // With sleepCount at 0 or below the loop never runs and the method returns at
                // once; for example, 20 × 60000 ms blocks for 20 minutes.
                try {
                    // 通过sleep，实现阻止/停止后续执行
                    Thread.sleep(sleepTimeMillis);
                } catch (Throwable ex) {
                    // ignore
                }
            }
        } else { // HR 补丁包 在 HR 环境，正常返回成功
            result.setSuccess(true);

            String successLogStr = ResManager.loadKDString("当前环境为【HR】环境，与当前补丁包【HR】匹配。",
                    "CheckHrEnvUpdateService_2", "hrmp-hrcs-business");
            result.setLog(successLogStr);
            LOGGER.info(successLogStr);
        }
    }

    /**
     * 判断当前环境是不是 HR PRO 环境。以 hr 库中是否存在 t_hrpi_assignment 表来进行判断
     * @return true-是；非true-否；
     */
    private boolean isHrProEnv() {
        LOGGER.info("isHrProEnv() start, check table t_hrpi_assignment ");
        // Only the table's existence on the "hr" route is tested; its rows play no part.
        if (DB.exitsTable(new DBRoute("hr"), "t_hrpi_assignment")) {
            LOGGER.info("isHrProEnv() return true.");
            return true;
        }

        LOGGER.info("isHrProEnv() return false.");
        return false;
    }
}
