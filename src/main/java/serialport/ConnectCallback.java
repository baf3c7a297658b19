/*
 * Receives the outcome of a GATT connect. On success it registers the port's connection listener
 * with the caller's callback, then queues service discovery on the executor and hands off to
 * ServiceDiscoveryCallback. On failure it passes the error straight to the caller.
 */
package serialport;

import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import callback.ErrorCallback;
import callback.ResultCallback;

/**
 * Callback for handling the result of a device connection.
 */
public final class ConnectCallback extends ResultCallback<BluetoothDevice> {
    public final BleSerialPort bleSerialPort;
    public final ErrorCallback callback;

    public ConnectCallback(BleSerialPort bleSerialPort, ErrorCallback callback) {
        this.bleSerialPort = bleSerialPort;
        this.callback = callback;
    }

    @Override
    public void onSuccess(BluetoothDevice device) {
        Log.i("BleSerialPort", "connect success" + Thread.currentThread());
        // Registered before discovery so a drop during discovery or authentication reaches the
        // caller as serialDisconnected.
        bleSerialPort.setConnectionListener(callback);
        bleSerialPort.executor.execute(() -> discoverServices(device, callback));
    }

    @Override
    public void onError(Error error) {
        callback.onError(error);
    }

    private void discoverServices(final BluetoothDevice device, ErrorCallback callback) {
        Log.i("BleSerialPort", "discoverServicesDevice");
        bleSerialPort.bleClient.discoverServices(new ServiceDiscoveryCallback(bleSerialPort, device, callback));
    }
}
