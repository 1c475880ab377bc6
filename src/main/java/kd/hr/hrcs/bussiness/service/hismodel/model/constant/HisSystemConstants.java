package kd.hr.hrcs.bussiness.service.hismodel.model.constant;

/**
 * 历史模型系统常量，由历史模型相关服务实现
 */
public interface HisSystemConstants {
}
