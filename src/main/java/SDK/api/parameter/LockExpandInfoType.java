package SDK.api.parameter;

/**
 * 锁体扩展数据类型
 */
public enum LockExpandInfoType {
    /**
     * One constant per credential kind, matching BleDevice's four credential families.
     */
    Password, // 密码
    Mark, // 指纹
    Card, // 卡
    Face // 人脸
}
