/*
 * Continues the connect once notifications are enabled on the notify characteristic. It schedules
 * the authentication-token read and, for the rest of the connection, fans every notified value out
 * to the port's reply handlers.
 */
package serialport;

import SDK.ble.call.SerialPortReplyCall;
import SDK.error.Error;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import callback.CharacteristicCallback;
import callback.ErrorCallback;

/**
 * Callback for handling the readiness of a BLE characteristic.
 */
public final class CharacteristicReadyCallback extends CharacteristicCallback {
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothDevice device;
    public final BleSerialPort bleSerialPort;
    public final ErrorCallback callback;

    public CharacteristicReadyCallback(BleSerialPort bleSerialPort, BluetoothDevice device, BluetoothGattCharacteristic characteristic, ErrorCallback callback) {
        this.bleSerialPort = bleSerialPort;
        this.device = device;
        this.characteristic = characteristic;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean result) {
        // Posted 150 ms later on the main looper; a disconnect before then removes the post
        // through removeCallbacksAndMessages.
        readAuthTokenLater();
    }

    @Override
    public void onValueChanged(String name, BluetoothGattCharacteristic characteristicChanged) {
        byte[] value = characteristicChanged.getValue();
        // A ReplyHandler removing itself mid-loop does not disturb iteration over the
        // copy-on-write list.
        for (SerialPortReplyCall replyCall : bleSerialPort.replyCalls) {
            replyCall.valueChange(name, value);
        }
    }

    public void readAuthTokenLater() {
        // writeCharacteristic is read when the post runs, not when it is scheduled.
        bleSerialPort.mainHandler.postDelayed(() -> bleSerialPort.readAuthToken(characteristic, device, bleSerialPort.writeCharacteristic, callback), 150L);
    }

    @Override
    public void onError(Error error) {
        callback.onError(error);
    }
}
