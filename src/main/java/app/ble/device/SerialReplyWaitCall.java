/*
 * Callback for a serial write whose real answer comes later through a reply listener. Success does
 * nothing and leaves the listener waiting. A failed write removes any pending MarkReplyCall and
 * reports the error on the executor.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.ble.call.SerialPortReplyCall;
import SDK.error.Error;

import callback.ErrorCallback;

import serialport.BleSerialPort;

public final class SerialReplyWaitCall extends ErrorCallback<byte[]> {
    public final BleDeviceImpl manager;
    public final BleDeviceCall callback;

    public SerialReplyWaitCall(BleDeviceImpl manager, BleDeviceCall callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(byte[] val) {
    }

    @Override
    public void onError(Error error) {
        SerialPortReplyCall pending = manager.pendingMarkReply;
        if (pending != null) {
            // Removing the listener from replyCalls stops it from handling frames for a write that
            // failed. Clearing the field avoids a second removal.
            BleSerialPort.SingletonHolder.instance.replyCalls.remove(pending);
            manager.pendingMarkReply = null;
        }
        manager.executor.execute(() -> callback.fail(error));
    }
}
