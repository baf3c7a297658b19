/*
 * Add-chain step that stores the battery level read from the device and then hands registration to
 * registerDeviceAsync, passing otaService on. A read error cancels the add and fails the caller.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import app.util.HexUtil;

import callback.ResultCallback;

public final class BatteryReadCall extends ResultCallback<byte[]> {
    public final BleDeviceAdder manager;
    public final BluetoothDevice device;
    public final BluetoothGattService otaService;
    public final BleDeviceCall callback;

    public BatteryReadCall(BleDeviceAdder manager, BluetoothDevice device, BluetoothGattService otaService, BleDeviceCall callback) {
        this.manager = manager;
        this.device = device;
        this.otaService = otaService;
        this.callback = callback;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        // The reply's hex text is parsed in base 16. If toHex renders a single byte 0x64 as "64",
        // the battery is 100. Text outside int range makes parseInt throw.
        manager.deviceInfo.setBattery(Integer.parseInt(HexUtil.toHex(bytes), 16));
        manager.registerDeviceAsync(callback, device, otaService);
    }

    @Override
    public void onError(Error error) {
        manager.cancelAdd();
        callback.fail(error);
    }
}
