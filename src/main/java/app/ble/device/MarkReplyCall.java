/*
 * Listens to serial-port notifications while the lock enrols a mark. Each frame whose subCode
 * matches the request reports progress to the caller. When the two counters become equal, the last
 * two payload bytes form the mark code, which is stored through RecordUploader and then confirmed
 * to the lock with a subCode 2 packet. Both an error frame and completion unregister the listener
 * and clear manager.pendingMarkReply; SerialReplyWaitCall clears it too if the write itself fails.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.LockExpandInfoType;
import SDK.api.parameter.UserAuthType;
import SDK.ble.call.SerialPortReplyCall;
import SDK.error.Error;

import app.ble.frame.Packet;
import app.ble.frame.PacketParser;
import app.record.RecordUploader;
import errors.CommonErrors;
import errors.DeviceErrorCodes;
import serialport.BleSerialPort;

public final class MarkReplyCall implements SerialPortReplyCall {
    public final BleDeviceImpl manager;
    public final Packet response;
    public final BleDeviceCall callback;
    public final UserAuthType authType;
    public final Long startTime;
    public final Long endTime;
    public final String markId;

    public MarkReplyCall(BleDeviceCall callback, UserAuthType authType, BleDeviceImpl manager, Packet response,
                         Long startTime, Long endTime, String markId) {
        this.manager = manager;
        this.response = response;
        this.callback = callback;
        this.authType = authType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.markId = markId;
    }

    @Override
    public void valueChange(String deviceId, byte[] val) {
        // A frame that fails to parse is ignored, and the listener stays registered for the next
        // frame.
        Packet packet = PacketParser.parse(val);
        if (packet == null) return;
        // The port carries frames for other commands too; only frames with the request's subCode
        // are handled. intValue compares the boxed values rather than the references.
        if (packet.subCode.intValue() != response.subCode.intValue()) return;
        // A missing errorCode counts as no error.
        if (packet.errorCode != null && packet.errorCode != CommonErrors.success.getCode()) {
            // Unregistering comes before reporting, so no more frames reach this call after a
            // failure.
            BleSerialPort.SingletonHolder.instance.removeReplyCall(this);
            manager.pendingMarkReply = null;
            manager.executor.execute(() -> reportFailure(callback, packet));
            return;
        }
        Integer[] payload = packet.payload;
        // A missing or short payload is skipped without failing. Four values are needed: the two
        // counters and the two code bytes.
        if (payload == null || payload.length < 4) return;
        // progress gets payload[1] first and payload[0] second; a payload of {3, 5, ...} calls
        // progress(5, 3).
        manager.executor.execute(() -> callback.progress(payload[1], payload[0]));
        // Both counters equal: the last two bytes carry the recorded value.
        if (payload[0].intValue() == payload[1].intValue()) {
            // The listener is removed before the code is stored, so a repeated final frame cannot
            // store the code twice.
            BleSerialPort.SingletonHolder.instance.removeReplyCall(this);
            manager.pendingMarkReply = null;
            // Each value becomes at least two uppercase hex digits: 0x1A and 0x07 give "1A07".
            String code = String.format("%02X", payload[2])
                    + String.format("%02X", payload[3]);
            manager.executor.execute(() -> verifyAndMark(authType, startTime, endTime, response, markId, code, callback));
        }
    }

    public static void reportFailure(BleDeviceCall callback, Packet packet) {
        // A lock error code maps to a known Error, and an unmapped code falls back to
        // unknownError.
        Error error = DeviceErrorCodes.codeMessages.get(packet.errorCode);
        callback.fail(error == null ? DeviceErrorCodes.unknownError : error);
    }

    private void verifyAndMark(UserAuthType authType, Long startTime, Long endTime, Packet response,
                               String markId, String code, BleDeviceCall callback) {
        // Without a markId, the code also serves as the record id.
        Error error = RecordUploader.addExpandInfo(manager.deviceAddress, authType,
                startTime, endTime, LockExpandInfoType.Mark, response.payloadHex(),
                markId == null ? code : markId, code);
        if (error.getCode() != CommonErrors.success.getCode()) {
            // The cancel goes out with the original request code before the caller hears the
            // failure.
            manager.sendCancelCommand(response.code);
            callback.fail(error);
        } else {
            BleDeviceCall ackCall = new BleDeviceCall() {
                @Override
                public void success(Object val) {
                    callback.success(code);
                }

                @Override
                public void fail(Error error) {
                    // If the lock rejects the confirm, the record just stored is deleted by its
                    // code.
                    RecordUploader.deleteExpandInfo(manager.deviceAddress, LockExpandInfoType.Mark, code);
                    callback.fail(error);
                }
            };
            // The confirm reuses the request's code with subCode 2, the same pattern the card and
            // password flows use.
            Packet reply = new Packet();
            reply.group = 3;
            reply.code = response.code;
            reply.subCode = 2;
            manager.sendCommand(reply, ackCall);
        }
    }
}
