/*
 * Upgrade hook that runs after the SQL scripts: it passes a fixed table of permission-item rows
 * for hrcs_activityins to PermissionServiceHelper.appendPermItemAuthUpgrade and turns the helper's
 * PermResult into the UpgradeResult it returns. A result that is not OK is returned as a failure,
 * with the helper's process text as the error info. Any exception is logged and rethrown as a
 * KDBizException, so that path never returns a result.
 */
package kd.hr.hrcs.bussiness.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AppendActivityInsPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(AppendActivityInsPermItemUpgradeService.class);
    // activityins 追加的权限项
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
            {"hrcs_activityins", "47150e89000000ac", "hrcs_activityins", "13X5SMBB5W6I", null},
            {"hrcs_activityins", "47150e89000000ac", "hrcs_activityins", "0K6+MBJ9Z+KL", null},
            {"hrcs_activityins", "47150e89000000ac", "hrcs_activityins", "4730fc9f000004ae", null},
            {"hrcs_activityins", "47150e89000000ac", "hrcs_activityins", "19VS4B4PNQ9Y", null}});

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        // 返回结果
        UpgradeResult result = new UpgradeResult();
        // The level is set before any branch, so both the success and the failure return carry
        // "warning".
        result.setEl("warning"); // 设置为升级警告
        PermResult upgradeResult;
        try {
            // 服务开始运行
            result.setLog("Append activity instance perm item upgrade service start.");

            // 按权限项升级数据
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo is filled by the helper and is read only when the result is not OK.
            upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                // 如果权限项升级的结果是成功，做成功处理
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString()); // 输出错误信息
            }
            // 服务运行结束
            result.setLog("Append activity instance perm item upgrade service end.");
        } catch (Exception exception) { // 在这里异常的时候为了中断升级，统一用 KDBizException 封装;

            result.setErrorInfo(exception.getMessage());
            result.setSuccess(false);
            LOGGER.error("Append activity instance perm item upgrade service end with error.", exception);
            // Because this throws, the error info and success flag set above stay on the local
            // result; the caller receives the exception, with the stack text in its message.
            throw new KDBizException(
                    "Append activity instance perm item upgrade service end with error:" + this.printMyStatckTrace(exception));
        }
        return result;
    }
}
