/*
 * Adapts the serial port's scan callback to the public BleDeviceScanCall, passing each result's
 * address and signal strength, and any failure, through unchanged.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceScanCall;
import SDK.ble.call.SerialPortScanCall;
import SDK.error.Error;

public final class ScanCallAdapter implements SerialPortScanCall {
    public final BleDeviceScanCall call;

    public ScanCallAdapter(BleDeviceScanCall bleDeviceScanCall) {
        this.call = bleDeviceScanCall;
    }

    @Override
    public final void scanResult(String address, int rssi) {
        this.call.scanResult(address, rssi);
    }

    @Override
    public final void fail(Error error) {
        this.call.fail(error);
    }
}
