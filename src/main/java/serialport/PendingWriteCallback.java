/*
 * Holds a write that was too large for the current MTU. Once the MTU request succeeds, it queues
 * the same bytes and write mode on the port's executor. If the MTU request fails, the error goes
 * to the caller and nothing is written.
 */
package serialport;

import SDK.ble.entity.WriteMode;
import SDK.error.Error;

import app.ble.device.FirmwareUpgradeCall;

import callback.ErrorCallback;
import callback.ResultCallback;

/**
 * Waits for the MTU request to complete before re-executing the write operation.
 */
public final class PendingWriteCallback extends ResultCallback<Integer> {
    public final WriteMode mode;
    public final byte[] data;
    public final ErrorCallback callback;
    public final BleSerialPort bleSerialPort;

    public PendingWriteCallback(BleSerialPort bleSerialPort, WriteMode mode, byte[] data, FirmwareUpgradeCall callback) {
        this.bleSerialPort = bleSerialPort;
        this.mode = mode;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Integer result) {
        // Retries with whatever MTU was granted; the size is not checked again.
        retryWrite();
    }

    public void retryWrite() {
        // Uses the port's writeCharacteristic as it stands when the task runs.
        bleSerialPort.executor.execute(() -> bleSerialPort.bleClient.writeCharacteristicWithMode(callback, data, bleSerialPort.writeCharacteristic, mode));
    }

    @Override
    public void onError(Error error) {
        callback.onError(error);
    }
}
