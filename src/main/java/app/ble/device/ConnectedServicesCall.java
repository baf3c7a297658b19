/*
 * Receives the services found after connecting and hands them to BleDeviceAdder.discoverServices,
 * which continues the add chain. A discovery error cancels the add and fails the caller.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import callback.ResultCallback;

import java.util.List;

public final class ConnectedServicesCall extends ResultCallback<List<BluetoothGattService>> {
    public final BleDeviceAdder manager;
    public final BluetoothDevice device;
    public final BleDeviceCall callback;

    public ConnectedServicesCall(BleDeviceAdder manager, BluetoothDevice device, BleDeviceCall callback) {
        this.manager = manager;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<BluetoothGattService> services) {
        // The follow-up runs on the adder's executor, not on the thread that delivered the
        // discovery result.
        manager.executor.execute(() -> BleDeviceAdder.discoverServices(manager, device, services, callback));
    }

    @Override
    public void onError(Error error) {
        manager.cancelAdd();
        callback.fail(error);
    }
}
