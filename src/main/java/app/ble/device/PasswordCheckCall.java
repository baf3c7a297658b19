/*
 * Completes a lock command on an expand-info entry. After the lock accepts, the local record of
 * the given type is deleted, and only a successful delete reports the password back. A lock
 * failure is passed on, and the record is left untouched.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.LockExpandInfoType;
import SDK.error.Error;

import app.ble.frame.Packet;
import app.record.RecordUploader;
import errors.CommonErrors;

public final class PasswordCheckCall extends BleDeviceCall {
    public final BleDeviceImpl owner;
    public final LockExpandInfoType type;
    public final String password;
    public final BleDeviceCall callback;

    public PasswordCheckCall(BleDeviceImpl owner, LockExpandInfoType type, String password, BleDeviceCall callback) {
        this.owner = owner;
        this.type = type;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void success(Object val) {
        // The delete runs only after the lock succeeds. If it fails, the caller sees a failure
        // even though the lock accepted the command.
        Error error = RecordUploader.deleteExpandInfo(owner.deviceAddress, type, password);
        if (error.getCode() != CommonErrors.success.getCode()) {
            callback.fail(error);
        } else {
            callback.success(password);
        }
    }

    @Override
    public void fail(Error error) {
        callback.fail(error);
    }
}
