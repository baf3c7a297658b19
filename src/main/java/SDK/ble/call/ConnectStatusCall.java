package SDK.ble.call;

import SDK.ble.entity.ConnectStatus;

/**
 * Listener for connection state changes, reported per device ID.
 */
public interface ConnectStatusCall {
    /**
     * 连接状态监听
     * @param deviceId 设备ID
     * @param connectStatus 连接状态
     */
    void change(String deviceId, ConnectStatus connectStatus);
}
