/*
 * Receives the lock's answer to the confirm packet that PasswordModifyCall sends for a new
 * password. Acceptance reports the password to the caller. Rejection deletes the password record
 * that was just stored, then passes the error on.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.LockExpandInfoType;
import SDK.error.Error;

import app.ble.frame.Packet;
import app.record.RecordUploader;

public final class PasswordAddCall extends BleDeviceCall {
    public final PasswordModifyCall owner;
    public final String password;

    public PasswordAddCall(PasswordModifyCall owner, String password) {
        this.owner = owner;
        this.password = password;
    }

    @Override
    public void success(Object val) {
        owner.callback.success(password);
    }

    @Override
    public void fail(Error error) {
        // The delete uses the password value, the same one PasswordModifyCall stored as the
        // record's content.
        RecordUploader.deleteExpandInfo(owner.manager.deviceAddress, LockExpandInfoType.Password, password);
        owner.callback.fail(error);
    }
}
