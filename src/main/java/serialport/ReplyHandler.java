/*
 * Waits among the port's reply handlers for the device's answer to the authentication frame. Each
 * notified value is parsed. A 232 marker with error code 0 marks the port authenticated and
 * completes the connect, while a non-zero code clears the flag, reports the mapped error and
 * disconnects.
 */
package serialport;

import SDK.ble.call.SerialPortReplyCall;
import SDK.error.Error;

import callback.ErrorCallback;

import errors.DeviceErrorCodes;

import app.ble.frame.Packet;
import app.ble.frame.PacketParser;

/**
 * Processes serial port reply packets.
 */
public final class ReplyHandler implements SerialPortReplyCall {
    public final BleSerialPort bleSerialPort;
    public final ErrorCallback callback;

    public ReplyHandler(BleSerialPort bleSerialPort, ErrorCallback callback) {
        this.bleSerialPort = bleSerialPort;
        this.callback = callback;
    }

    @Override
    public void valueChange(String name, byte[] reply) {
        // Values that fail to parse or carry another marker are ignored, and the handler stays
        // registered.
        Packet packet = PacketParser.parse(reply);
        // 232 is the reply to the authentication frame
        if (packet != null && packet.marker != null && packet.marker.intValue() == 232) {

            if (packet.errorCode == 0) {
                bleSerialPort.authenticated = true;
                // The result is the first payload byte, or 0 when no payload came back.
                callback.onSuccess(packet.payload != null ? packet.payload[0] : 0);
            } else {
                bleSerialPort.authenticated = false;
                // Device codes with no entry in the map fall back to unknownError.
                Error error = DeviceErrorCodes.codeMessages.get(packet.errorCode);
                if (error == null) error = DeviceErrorCodes.unknownError;
                callback.onError(error);
                bleSerialPort.bleClient.disconnect();
            }
            // Removed after either outcome so only one authentication reply is handled.
            bleSerialPort.replyCalls.remove(this);
        }
    }
}
