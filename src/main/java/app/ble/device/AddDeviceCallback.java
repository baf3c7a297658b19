package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.net.NetResponse;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import app.api.ApiClient;
import device.DeviceManager;
import app.ble.frame.Packet;
import app.record.RecordUploader;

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
        ExecutorService uploadExecutor = RecordUploader.executor;
        // The device was already registered on the server before the time packet was sent, so a
        // failed add removes it again.
        NetResponse response = ApiClient.request("/api/v2/device/delete", false, "{\"deviceId\":" + JSONObject.quote(deviceId) + "}");
        Error error = new Error(response.getCode(), response.getError());
        DeviceManager.DeviceManagerHolder.instance.refreshDevice(this.owner.deviceInfo.getDeviceId());
        owner.cancelAdd();
        // The caller receives the original error, not the result of the delete request.
        call.fail(e);
    }

    @Override
    public final void fail(Error e) {
        // Moved to the executor because the delete request is blocking network work.
        owner.executor.execute(() -> deleteDeviceAndFail(callback, e));
    }

    @Override
    public final void success(Object obj) {
        Packet packet = (Packet) obj;
        // Reaching here means the notify reply had errorCode 0. The connection is closed before
        // reporting.
        owner.cancelAdd();
        Log.i("AddBleDevice", "confirmAdd: " + device);

        // Reads the record cached by the refreshDevice call made after registration.
        DeviceUser deviceUser = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(owner.deviceInfo.getDeviceId());
        callback.success(deviceUser);
    }
}
