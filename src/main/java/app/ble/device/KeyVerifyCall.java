/*
 * Final credential step: it receives the lock's reply to the secret frame that KeyWriteCall sent.
 * Any success resumes the add chain with the model-number read on the adder's executor, and the
 * packet contents are not examined. Failure cancels the add and reports the error.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import app.ble.frame.Packet;

public final class KeyVerifyCall extends BleDeviceCall<Packet> {
    public final BleDeviceAdder manager;
    public final BluetoothDevice device;
    public final BluetoothGattService deviceInfoService;
    public final BleDeviceCall doneCallback;
    public final BluetoothGattService otaService;

    public KeyVerifyCall(BleDeviceAdder manager, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall doneCallback) {
        this.manager = manager;
        this.device= device;
        this.deviceInfoService = deviceInfoService;
        this.doneCallback = doneCallback;
        this.otaService = otaService;
    }

    @Override
    public void success(Packet val) {
        // The services and the caller's callback are carried forward unchanged so later reads can
        // use them.
        manager.executor.execute(() -> BleDeviceAdder.readModelNumber(manager, device, deviceInfoService, otaService, doneCallback));
    }

    @Override
    public void fail(Error error) {
        manager.cancelAdd();
        doneCallback.fail(error);
    }
}
