package SDK.api;

import SDK.api.parameter.DeviceSoftwareInfo;
import SDK.api.parameter.DeviceStatusInfo;
import SDK.api.parameter.Hardware;
import SDK.error.Error;
import SDK.modles.DeviceUser;

import java.util.List;

/**
 * Synchronous lookups over devices known to the SDK, keyed by deviceId. The refresh methods report
 * their outcome as an Error value instead of throwing. isDeviceInfo tells whether a deviceId is
 * known.
 */
public interface DeviceManage {

    /**
     * 更新已连接至设备的信息
     *
     * @param deviceId 设备id
     * @return 更新结果
     */
    Error refreshDevice(String deviceId);

    /**
     * 更新所有蓝牙设备信息
     *
     * @return 更新结果
     */
    Error refreshAllDevice();

    /**
     * 获取蓝牙设备状态
     *
     * @param deviceId 设备id
     * @return 设备状态结果
     */
    DeviceStatusInfo getDeviceStatus(String deviceId);

    /**
     * 判断设备是否存在
     *
     * @param deviceId 设备id
     * @return 设备判断结果
     */
    boolean isDeviceInfo(String deviceId);

    /**
     * 获取设备信息
     *
     * @param deviceId 设备id
     * @return 设备信息
     */
    DeviceUser getDeviceInfo(String deviceId);

    /**
     * 获取蓝牙设备列表
     *
     * @return 蓝牙设备列表
     */
    List<DeviceUser> deviceList();

    /**
     * 是否支持硬件
     * @param deviceId 设备Id
     * @param hardware 硬件类型
     * @return 是否支持
     */
    boolean isSupportedHardware(String deviceId, Hardware hardware);

    /**
     * 设备支持硬件列表
     * @param deviceId 设备Id
     * @return 设备硬件列表
     */
    List<Hardware> supportedHardwareList(String deviceId);

    /**
     * 根据deviceId获取设备功能信息
     * @param deviceId 设备Id
     * @return 设备功能信息
     */
    DeviceSoftwareInfo deviceFunctionInfo(String deviceId);
}
