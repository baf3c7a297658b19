/*
 * Handles the lock's reply that carries a newly set password. The password is stored as Password
 * expand info through RecordUploader, and then the change is confirmed to the lock. If storing
 * fails, a cancel is sent with the request's code and the caller fails. If it succeeds, a confirm
 * packet with the request's code and subCode 2 goes out, and PasswordAddCall finishes the flow.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.LockExpandInfoType;
import SDK.api.parameter.UserAuthType;
import SDK.error.Error;

import app.ble.frame.Packet;
import app.record.RecordUploader;
import errors.CommonErrors;

public final class PasswordModifyCall extends BleDeviceCall {
    public final BleDeviceImpl manager;
    public final UserAuthType authType;
    public final Long startTime;
    public final Long endTime;
    public final String passwordId;
    public final Packet response;
    public final BleDeviceCall callback;

    public PasswordModifyCall(BleDeviceCall callback, UserAuthType authType, BleDeviceImpl manager, Packet response,
                       Long startTime, Long endTime,String passwordId) {
        this.manager = manager;
        this.authType = authType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.response = response;
        this.passwordId = passwordId;
        this.callback = callback;
    }

    @Override
    public void success(Object val) {
        // val must be a Packet; any other type throws ClassCastException here.
        Packet packet = (Packet) val;
        String password = packet.payloadHex();
        // When no passwordId was given, the password itself becomes the record's id. The request's
        // payload hex is stored along with it.
        Error error = RecordUploader.addExpandInfo(manager.deviceAddress, authType,
                startTime, endTime, LockExpandInfoType.Password, response.payloadHex(),
                passwordId == null ? password : passwordId, password);
        if (error.getCode() != CommonErrors.success.getCode()) {
            // The cancel goes out with the original request code before the caller learns of the
            // failure.
            manager.sendCancelCommand(response.code);
            callback.fail(error);
        } else {
            // The password is passed on so PasswordAddCall can report it, or delete its record if
            // the lock refuses the confirm.
            PasswordAddCall passwordAddCall = new PasswordAddCall(this, password);
            Packet reply = new Packet();
            reply.group = 3;
            reply.code = response.code;
            reply.subCode = 2;
            manager.sendCommand(reply, passwordAddCall);
        }
    }

    @Override
    public void fail(Error error) {
        callback.fail(error);
    }
}
