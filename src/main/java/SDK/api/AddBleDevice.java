package SDK.api;

import SDK.api.callBack.AddBleScanCall;
import SDK.api.callBack.BleDeviceCall;
import SDK.modles.DeviceUser;

/**
 * Adds a BLE device either from a known device ID or from scan results. Argument order differs
 * between overloads: the four-argument add takes mac before deviceName, and the five-argument add
 * adds deviceKey after deviceName.
 */
public interface AddBleDevice {

    /**
     * 添加蓝牙设备（设备码）
     *
     * @param deviceId 设备id（扫描到的）
     * @param callBack 添加蓝牙设备回调、对接方请重写该回调
     */
    void add(String deviceId, BleDeviceCall<DeviceUser> callBack);

    /**
     * 添加蓝牙设备（设备码）
     *
     * @param deviceId   设备id（扫描到的）
     * @param deviceName 设备名称
     * @param callBack   添加蓝牙设备回调、对接方请重写该回调
     */
    void add(String deviceId, String deviceName, BleDeviceCall<DeviceUser> callBack);

    /**
     * 添加蓝牙设备（设备码）
     *
     * @param deviceId 设备id（扫描到的）
     * @param deviceMac 设备MAC地址
     * @param deviceName 设备名称
     * @param deviceKey 设备密钥（设备二维码返回的密钥）
     * @param callBack  添加蓝牙设备回调、对接方请重写该回调
     */
    void add(String deviceId, String deviceMac, String deviceName, String deviceKey, BleDeviceCall<DeviceUser> callBack);

    /**
     * 添加蓝牙设备（带mac地址）
     *
     * @param deviceId   设备id（扫描到的）
     * @param mac        设备mac地址
     * @param deviceName 设备名称
     * @param callBack   添加蓝牙设备回调、对接方请重写该回调
     */
    void add(String deviceId, String mac, String deviceName, BleDeviceCall<DeviceUser> callBack);


    /**
     * 添加蓝牙设备（扫描设备）
     *
     * @param callBack 添加蓝牙设备回调
     */
    void scan(AddBleScanCall callBack);

    /**
     * 停止扫描设备
     */
    void stopScan();

    /**
     * 取消添加
     */
    void cancelAdd();


}
