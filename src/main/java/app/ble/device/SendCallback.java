/*
 * Handles the result of sending a command. Success is only logged. A send error drops any pending
 * enrollment reply handler from the serial port and reports the error to the business callback on
 * session.executor.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import android.util.Log;

import callback.ErrorCallback;
import serialport.BleSerialPort;

public final class SendCallback extends ErrorCallback< byte[]> {
    public final BleDeviceImpl session;
    public final BleDeviceCall callback;  // 业务层回调

    public SendCallback(BleDeviceImpl session, BleDeviceCall callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(byte[] value) {
        Log.i("BleDevice" , "success: 发送成功" + Thread.currentThread().getName());
    }

    @Override
    public final void onError(Error error) {
        // Clearing the pending handler stops it waiting for replies to a command that failed to
        // send.
        if (session.pendingFaceReply != null) {
            BleSerialPort.SingletonHolder.instance.replyCalls.remove(session.pendingFaceReply);
            session.pendingFaceReply = null;
        }
        session.executor.execute(()->{    callback.fail(error);});
    }
}
