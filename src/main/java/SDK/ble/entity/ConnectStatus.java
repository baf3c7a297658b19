/*
 * Four connection and Bluetooth adapter states passed to ConnectStatusCall.change.
 */
package SDK.ble.entity;

public enum ConnectStatus {
    CONNECTED, DISCONNECTING,BLE_OFF, BLE_ON,
}
