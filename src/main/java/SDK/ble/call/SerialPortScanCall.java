/*
 * Scan callback reporting each device found by address and signal strength, or an Error.
 */
package SDK.ble.call;

import SDK.error.Error;

public interface SerialPortScanCall {

    /**
     * 当扫描到设备时，会回调该方法。
     */
    void scanResult(String address, int rssi);

    /**
     * 当扫描失败时，会回调该方法。
     */
    void fail(Error error);
}
