/*
 * Final step of adding a BLE device. It receives the outcome of the command carrying the current
 * time, which BleDeviceAdder writes after server registration. On success it ends the BLE session
 * and hands the caller the DeviceUser that DeviceManager holds for the new device id. On failure
 * it undoes the registration on the server before reporting the error.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;
import SDK.modles.DeviceUser;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import org.json.JSONObject;

import app.api.ApiClient;
import device.DeviceManager;

public final class AddDeviceCallback extends BleDeviceCall {
    public final BleDeviceCall callback;
    public final BluetoothDevice device;
    public final BleDeviceAdder owner;

    public AddDeviceCallback(BleDeviceAdder owner, BluetoothDevice device, BleDeviceCall call) {
        this.owner = owner;
        this.device = device;
        this.callback = call;
    }

    private void deleteDeviceAndFail(BleDeviceCall call, Error e) {
        String deviceId = owner.deviceInfo.getDeviceId();
        ApiClient.request("/api/v2/device/delete", false, "{\"deviceId\":" + JSONObject.quote(deviceId) + "}");
        DeviceManager.DeviceManagerHolder.instance.refreshDevice(deviceId);
        owner.cancelAdd();
        call.fail(e);
    }

    @Override
    public final void fail(Error e) {
        // The rollback makes blocking server requests, so it runs on the adder's executor instead
        // of on the thread that delivered the failure.
        owner.executor.execute(() -> deleteDeviceAndFail(callback, e));
    }

    @Override
    public final void success(Object obj) {
        owner.cancelAdd();
        Log.i("AddBleDevice", "confirmAdd: " + device);

        DeviceUser deviceUser = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(owner.deviceInfo.getDeviceId());
        callback.success(deviceUser);
    }
}
