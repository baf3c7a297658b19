/*
 * Filters startScan results down to devices that have stored info in the device manager. Each such
 * device is cached by its advertised name so connectAuthorized can connect without scanning again,
 * and its name and RSSI are reported to the caller. Scan failures are forwarded unchanged.
 */
package serialport;

import SDK.ble.call.ScanCall;
import SDK.ble.call.SerialPortScanCall;
import SDK.error.Error;

import android.bluetooth.le.ScanResult;

import app.ble.device.ScanCallAdapter;

import device.DeviceManager;

/**
 * Forwards only scan results of devices that have stored device info.
 */
public final class ScanCallbackAdapter implements ScanCall {
    public final BleSerialPort bleSerialPort;
    public final SerialPortScanCall callback;

    /**
     * Constructs a new ScanCallbackAdapter.
     */
    public ScanCallbackAdapter(BleSerialPort bleSerialPort, ScanCallAdapter callback) {
        this.bleSerialPort = bleSerialPort;
        this.callback = callback;
    }

    @Override
    public void fail(Error error) {
        callback.fail(error);
    }

    @Override
    public void scanResult(ScanResult scanResult) {
        // Uses the name from the advertisement record; results without one are skipped.
        String name = scanResult.getScanRecord().getDeviceName();
        if (name != null) {
            if (DeviceManager.DeviceManagerHolder.instance.isDeviceInfo(name)) {
                bleSerialPort.devicesByName.put(name, scanResult.getDevice());
                callback.scanResult(scanResult.getScanRecord().getDeviceName(), scanResult.getRssi());
            }
        }
    }
}
