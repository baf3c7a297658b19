/*
 * Callback that receives a device ID together with a raw byte array value.
 */
package SDK.ble.call;

public interface SerialPortReplyCall {
    void valueChange(String deviceId, byte[] value);
}
