/*
 * Listener told a device id and raw bytes whenever that device's data changes.
 */
package SDK.api.callBack;

/**
 * 设备信息更新
 */
public interface DeviceDateChange {

    void onChange(String deviceId, byte[]bytes);

}
