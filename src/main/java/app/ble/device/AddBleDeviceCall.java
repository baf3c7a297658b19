/*
 * Continues adding a lock once the Bluetooth connection succeeds. It starts the shared deviceInfo
 * with the device id and address, starts listening for connection status, and asks for GATT
 * service discovery, which ConnectedServicesCall carries on. If the connection fails, it cancels
 * the add and passes the error to the caller.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.AddDeviceInfo;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import callback.ResultCallback;

public final class AddBleDeviceCall extends ResultCallback<BluetoothDevice> {
    public final BleDeviceAdder manager;
    public final String deviceId;
    public final BleDeviceCall callback;

    public AddBleDeviceCall(BleDeviceAdder manager, String deviceId, BleDeviceCall callback) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(BluetoothDevice bluetoothDevice) {
        // deviceInfo has to exist before discovery starts, because the later steps (key exchange,
        // model, version, battery) write into this same object.
        manager.deviceInfo = new AddDeviceInfo(deviceId, bluetoothDevice.getAddress());
        manager.listenConnectionStatus(callback);
        manager.bleConnection.discoverServices(new ConnectedServicesCall(manager, bluetoothDevice, callback));
        Log.i("AddBleDevice", "success: 连接成功");
    }

    @Override
    public void onError(Error error) {
        // cancelAdd comes before the caller's fail, and each failing step of the add chain keeps
        // that order.
        manager.cancelAdd();
        callback.fail(error);
        Log.i("AddBleDevice", "success: 连接失败");
    }
}
