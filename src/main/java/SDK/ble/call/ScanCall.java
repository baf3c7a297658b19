/*
 * Receives each Android BLE ScanResult a scan finds, or an Error if scanning fails.
 */
package SDK.ble.call;

import SDK.error.Error;

import android.bluetooth.le.ScanResult;

public interface ScanCall {
    /**
     * 当扫描到设备时，会回调该方法。
     */
    void scanResult(ScanResult result);

    /**
     * 当扫描失败时，会回调该方法。
     */
    void fail(Error error);
}
