package kd.hr.hrcs.bussiness.util;

/**
 * 计算工具类
 */
public class CalculateUtil {

    /**
     * 不小于 n 的最小的 2 的幂，如 5 得 8，8 得 8；n 不大于 1 时为 1
     */
    public static int getCeilPowerOfTwo(int n) {
        return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
    }
}
