/*
 * Fire-and-forget callback for serial-port writes. Success is ignored, and an error is only logged
 * with its code and message, never reported onward.
 */
package app.ble.device;

import SDK.error.Error;

import android.util.Log;

import callback.ErrorCallback;

public final class SerialPortLogCall extends ErrorCallback<byte[]> {

    public SerialPortLogCall() {
    }

    @Override
    public void onSuccess(byte[] val) {
    }

    @Override
    public void onError(Error error) {
        Log.e("SerialPortCall", error.getCode() + "::" + error.getError());
    }
}
