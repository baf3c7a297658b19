/*
 * Add-chain step that stores the firmware version read from the device-information service in
 * deviceInfo. It then continues with readSystemId on the adder's executor and carries both
 * services along. A read error cancels the add and fails the caller.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import app.util.HexUtil;

import callback.ResultCallback;

public final class VersionReadCall extends ResultCallback<byte[]> {
    public final BleDeviceAdder manager;
    public final BluetoothDevice device;
    public final BluetoothGattService deviceInfoService;
    public final BleDeviceCall callback;
    public final BluetoothGattService otaService;

    public VersionReadCall(BleDeviceAdder manager, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall callback) {
        this.manager = manager;
        this.device = device;
        this.deviceInfoService = deviceInfoService;
        this.callback = callback;
        this.otaService = otaService;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        // The version is kept as the hex of the raw bytes, not decoded as text, just as the model
        // is in ModelReadCall.
        manager.deviceInfo.setVersion(HexUtil.toHex(bytes));
        manager.executor.execute(() -> BleDeviceAdder.readSystemId(manager, device, deviceInfoService, otaService, callback));
    }

    @Override
    public void onError(Error error) {
        manager.cancelAdd();
        callback.fail(error);
    }
}
