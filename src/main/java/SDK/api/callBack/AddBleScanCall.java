package SDK.api.callBack;

import SDK.error.Error;

/**
 * Both methods must be implemented; unlike BleDeviceCall, nothing logs by default.
 */
public interface AddBleScanCall {

    /**
     * 扫描到蓝牙设备信息
     *
     * @param name      设备名称
     * @param rssi      信号强度
     * @param uuidInfos 搜索到的蓝牙设备UUID信息
     */
    void scanResult(String name, int rssi, byte[] uuidInfos);

    /**
     * 出现异常错误
     * @param error 错误异常
     */
    void fail(Error error);

}
