/*
 * Callback for connect that forwards the connection result. When record is true it first posts a
 * success or failure record for the address, stamped with the current time in seconds. A success
 * record carries the status code, and a failure record carries the error's code and message.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import callback.ErrorCallback;
import app.record.RecordUploader;

public final class ConnectCall extends ErrorCallback<Integer> {
    public final boolean record;
    public final String address;
    public final BleDeviceCall call;

    public ConnectCall(boolean record, String address, BleDeviceCall bleDeviceCall) {
        this.record = record;
        this.address = address;
        this.call = bleDeviceCall;
    }

    @Override
    public final void onSuccess(Integer status) {
        if (this.record) {
            RecordUploader.postSuccessRecordAsync(this.address, status, System.currentTimeMillis() / 1000L);
        }
        this.call.success(status);
    }

    @Override
    public final void onError(Error error) {
        if (this.record) {
            RecordUploader.postFailRecordAsync(this.address, System.currentTimeMillis() / 1000L, error.getCode(), error.getError());
        }
        this.call.fail(error);
    }
}
