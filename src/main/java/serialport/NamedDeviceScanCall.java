/*
 * Scan callback used when connectAuthorized has no cached device. It waits for a result whose
 * device name matches the requested one, stops the scan, caches the device in the port and
 * connects to it through ConnectCallback on the executor. Scan failures go straight to the caller.
 */
package serialport;

import SDK.ble.call.ScanCall;
import SDK.error.Error;

import android.bluetooth.le.ScanResult;

import app.ble.device.ConnectCall;

import app.ble.BleManager;

import callback.ErrorCallback;

/**
 * Connects to a device when found during scanning.
 */
public final class NamedDeviceScanCall implements ScanCall {
    public final String deviceName;
    public final BleSerialPort bleSerialPort;
    public final ErrorCallback callback;

    public NamedDeviceScanCall(BleSerialPort bleSerialPort, String deviceName, ConnectCall callback) {
        this.bleSerialPort = bleSerialPort;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    @Override
    public void fail(Error error) {
        callback.onError(error);
    }

    @Override
    public void scanResult(ScanResult scanResult) {
        // Calling equals on the stored name tolerates devices that report no name; results that
        // don't match are ignored.
        if (deviceName.equals(scanResult.getDevice().getName())) {
            BleManager.InstanceHolder.INSTANCE.stopScan();
            // Cached so a later connectAuthorized for the same name can skip the scan.
            bleSerialPort.devicesByName.put(deviceName, scanResult.getDevice());
            bleSerialPort.executor.execute(() -> connectFoundDevice(scanResult, callback));
        }
    }

    private void connectFoundDevice(ScanResult scanResult, ErrorCallback callback) {
        bleSerialPort.bleClient.connect(new ConnectCallback(bleSerialPort, callback), scanResult.getDevice());
    }
}
