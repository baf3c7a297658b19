/*
 * Receives the reply to the userId frame and sends the secret as the second credential frame. The
 * secret uses the same header values and otaService, and KeyVerifyCall waits for its reply. The
 * reply's content is not checked; any success moves on. Failure cancels the add.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import app.ble.frame.Packet;
import app.util.HexUtil;

public final class KeyWriteCall extends BleDeviceCall {
    public final BleDeviceAdder manager;
    public final BluetoothDevice device;
    public final BluetoothGattService deviceInfoService;
    public final BleDeviceCall callback;
    public final BluetoothGattService otaService;

    public KeyWriteCall(BleDeviceAdder manager, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall callback) {
        this.manager = manager;
        this.device = device;
        this.deviceInfoService = deviceInfoService;
        this.callback = callback;
        this.otaService = otaService;
    }

    @Override
    public void success(Object val) {
        Packet request = new Packet();
        request.marker = 225;
        request.group = 3;
        request.code = 4;
        request.subCode = 28;
        // secret is non-null here only because KeyExchangeCall checked it before sending the
        // userId frame. getBytes uses the platform default charset.
        request.setPayloadHex(HexUtil.toHex(manager.secret.getBytes()));
        byte[] command = request.toBytes();
        // This write goes out straight from the callback thread, not through the executor.
        manager.writeCommand(new KeyVerifyCall(manager, device, deviceInfoService, otaService, callback), otaService, command);
    }

    @Override
    public void fail(Error error) {
        manager.cancelAdd();
        callback.fail(error);
    }
}
