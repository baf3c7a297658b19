/*
 * Add-chain step after key exchange. The reply payload is stored as the device key, and then the
 * chain branches. With both userId and secret set on the adder, the userId frame is sent, and
 * KeyWriteCall and KeyVerifyCall finish the credential exchange before the model read. Otherwise
 * the chain goes straight to readModelNumber. Failure cancels the add and reports the error.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import app.ble.frame.Packet;
import app.util.HexUtil;

public final class KeyExchangeCall extends BleDeviceCall<Packet> {
    public final BleDeviceAdder manager;
    public final BluetoothDevice device;
    public final BluetoothGattService deviceInfoService;
    public final BleDeviceCall doneCallback;
    public final BluetoothGattService otaService;

    public KeyExchangeCall(BleDeviceAdder manager, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall doneCallback) {
        this.manager = manager;
        this.device = device;
        this.deviceInfoService = deviceInfoService;
        this.doneCallback = doneCallback;
        this.otaService = otaService;
    }

    @Override
    public void success(Packet val) {
        // The hex of the reply payload becomes the device key in the shared deviceInfo.
        manager.deviceInfo.setDeviceKey(val.payloadHex());
        // Both values must be non-null. If either is missing, the credential frames are skipped
        // entirely.
        if (manager.userId != null && manager.secret != null) {
            manager.executor.execute(() -> writeKeyRequest(device, deviceInfoService, otaService, doneCallback));
        } else {
            manager.executor.execute(() -> BleDeviceAdder.readModelNumber(manager, device, deviceInfoService, otaService, doneCallback));
        }
    }

    @Override
    public void fail(Error error) {
        manager.cancelAdd();
        doneCallback.fail(error);
    }

    /**
     * Sends userId as the first credential frame to otaService. KeyWriteCall then sends the
     * secret with the same header, type, code and subCode.
     */
    private void writeKeyRequest(BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall callback) {
        Packet request = new Packet();
        request.marker = 225;
        request.group = 3;
        request.code = 4;
        request.subCode = 28;
        // userId.getBytes() uses the platform default charset, so the bytes of non-ASCII ids
        // depend on that charset.
        request.setPayloadHex(HexUtil.toHex(manager.userId.getBytes()));
        byte[] command = request.toBytes();
        // The reply to this write reaches KeyWriteCall, which then sends the secret frame.
        manager.writeCommand(new KeyWriteCall(manager, device, deviceInfoService, otaService, callback), otaService, command);
    }
}
