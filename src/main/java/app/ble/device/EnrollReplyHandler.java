/*
 * Turns serial-port replies to one face enrollment request into a failure, progress reports or
 * completion. On completion it uploads the new entry to the server and then confirms it on the
 * device. A failed upload cancels the enrollment, and a failed confirm deletes the uploaded entry.
 * Failure, progress and upload work are posted to session.executor.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.FaceActionList;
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

public final class EnrollReplyHandler implements SerialPortReplyCall {   // 接收录入反馈的回调
    public final Packet request;
    public final BleDeviceImpl session;
    public final BleDeviceCall callback;  // 业务层回调

    public final FaceActionList[] actions;
    public final UserAuthType authType;
    public final Long startTime;
    public final Long endTime;

    public EnrollReplyHandler(BleDeviceImpl session, Packet request, BleDeviceCall callback, FaceActionList[] actions, UserAuthType authType, Long startTime, Long endTime) {
        this.session = session;
        this.request = request;
        this.callback = callback;
        this.actions = actions;  // 录入回应时需要
        this.authType = authType;  // 上传网络时使用
        this.startTime = startTime;  // 上传网络时使用
        this.endTime = endTime;  // 上传网络时使用
    }

    /**
     * Maps the device error code to a known Error; an unmatched or null code falls back to
     * unknownError.
     */
    public static void failRequest(BleDeviceCall callback, Packet packet) {
        Error error = DeviceErrorCodes.codeMessages.get(packet.errorCode);
        callback.fail(error != null ? error : DeviceErrorCodes.unknownError);
    }

    @Override
    public final void valueChange(String address, byte[] value) {
        // 特征值可能是 错误、进度或完成
        Packet pkt = PacketParser.parse(value);
        // Frames from other commands share the port, so only a reply whose subCode equals the
        // request's is handled; unparseable frames arrive as null.
        if (pkt == null || pkt.subCode.intValue() != request.subCode.intValue()) {  // 这个特征值与 发送的那个特征值属性对应不上
            return;
        }

        // 命令失败：错误代码不为成功码
        if (pkt.errorCode != null && pkt.errorCode != CommonErrors.success.getCode()) {
            // Unregistering before failing makes any later frames for this request go unhandled.
            BleSerialPort.SingletonHolder.instance.removeReplyCall(this);
            session.pendingFaceReply = null;

            session.executor.execute(() -> failRequest(callback, pkt));
            return;
        }
        // Payload bytes 0 to 4 are all read below, so shorter frames are dropped and the
        // enrollment keeps waiting.
        if (pkt.payload == null || pkt.payload.length < 5) {  // 反馈数据短就不管
            return;
        }

        // 录入进度
        session.executor.execute(() -> {callback.progress(pkt.payload[1], pkt.payload[0], actions[pkt.payload[2] < actions.length ? pkt.payload[2] : 0]);});
        // The progress call above runs for every frame, the final one too. An action index past
        // the end, such as 4 with three actions, falls back to actions[0]. Enrollment finishes
        // only when payload bytes 0 and 1 are equal.
        if (pkt.payload[0].intValue() != pkt.payload[1].intValue()) {
            // 这是当前录入进度
            return;
        }

        // 接收录入完成的的回应  此时录入完成
        BleSerialPort.SingletonHolder.instance.removeReplyCall(this);  // 取消特征值等待
        session.pendingFaceReply = null;

        // Bytes 3 and 4 form a four-digit hex id, e.g. 0x12 and 0x05 give "1205", used as both
        // name and uid of the uploaded entry.
        String cardNo = String.format("%02X", pkt.payload[3]) + String.format("%02X", pkt.payload[4]);
        session.executor.execute(() -> {addFaceInfo(authType, startTime, endTime, request, cardNo, callback);});
    }

    // 网络上传操作 (记录新录入内容到云端)
    private void addFaceInfo(UserAuthType authType, Long startDate, Long endDate, Packet request, String uid, BleDeviceCall callback) {
        // The stored data is the original request's payload as hex.
        Error error = RecordUploader.addExpandInfo(session.deviceAddress, authType, startDate, endDate, LockExpandInfoType.Face, request.payloadHex(), uid, uid);
        if (error.getCode() != CommonErrors.success.getCode()) {
            // Cancelling on the device keeps an enrolled face from being left without a server
            // entry.
            session.sendCancelCommand(request.code); // 上传网络失败就让设备录入 取消
            callback.fail(error);  // 调用业务层的回调
            return;
        }

        // 网络上传成功，确认录入：分组 3，子指令 2
        Packet confirm = new Packet();
        confirm.group = 3;
        confirm.code = request.code;
        confirm.subCode = 2;
        // The confirm reuses the request's command code; if it fails, the uploaded entry is
        // deleted and the delete's result is not checked.
        session.sendCommand(confirm, new BleDeviceCall() {
            @Override
            public final void success(Object ob) {
                callback.success(uid);
            }

            @Override
            public final void fail(Error error) {
                RecordUploader.deleteExpandInfo(session.deviceAddress, LockExpandInfoType.Face, uid);  // 网络删除
                callback.fail(error);  // 调用业务层的回调
            }
        });
    }
}
