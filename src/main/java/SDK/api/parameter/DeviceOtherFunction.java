/*
 * Extra capabilities beyond credentials, as listed in DeviceSoftwareInfo's other-function list.
 */
package SDK.api.parameter;

public enum DeviceOtherFunction {

    /**
     * 远程固件更新
     */
    Ota,
    /**
     * 关锁锁卡
     */
    CloseCard,
    /**
     * 密码初始化
     */
    PasswordInit

}
