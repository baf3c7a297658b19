/*
 * Receives the discovered GATT services and passes them, with the device and the caller's
 * callback, to BleSerialPort.discoverCharacteristics on the executor. Discovery errors go straight
 * to the caller.
 */
package serialport;

import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import callback.ErrorCallback;
import callback.ResultCallback;

import java.util.List;

/**
 * Callback for handling the discovery of BLE services.
 */
public final class ServiceDiscoveryCallback extends ResultCallback<List<BluetoothGattService>> {
    public final BluetoothDevice device;
    public final ErrorCallback callback;
    public final BleSerialPort bleSerialPort;

    public ServiceDiscoveryCallback(BleSerialPort bleSerialPort, BluetoothDevice device, ErrorCallback callback) {
        this.bleSerialPort = bleSerialPort;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<BluetoothGattService> result) {
        // Runs on the executor rather than on the thread that delivered the discovery result.
        bleSerialPort.executor.execute(() -> BleSerialPort.discoverCharacteristics(bleSerialPort, device, result, callback));
    }

    @Override
    public void onError(Error error) {
        callback.onError(error);
    }
}
