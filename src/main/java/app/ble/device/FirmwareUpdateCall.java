/*
 * Continues a firmware update: when the earlier step succeeds, its Integer value is ignored and
 * the file transfer is scheduled with the mode, update, file names and params captured at
 * construction. An error goes straight to the caller; nothing is stopped here.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.FirmwareUpdate;
import SDK.ble.entity.WriteMode;
import SDK.error.Error;

import callback.ErrorCallback;

import java.util.HashMap;
import java.util.Map;

public final class FirmwareUpdateCall extends ErrorCallback<Integer> {
    public final BleDeviceImpl manager;
    public final WriteMode mode;
    public final FirmwareUpdate update;
    public final String[] fileNames;
    public final Map params;
    public final BleDeviceCall callback;

    public FirmwareUpdateCall(
            BleDeviceImpl manager,
            WriteMode mode,
            FirmwareUpdate update,
            String[] fileNames,
            Map params,
            BleDeviceCall callback) {
        this.manager = manager;
        this.mode = mode;
        this.update = update;
        this.fileNames = fileNames;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Integer val) {
        dispatchWrite();
    }

    @Override
    public void onError(Error error) {
        callback.fail(error);
    }

    public void dispatchWrite() {
        // scheduleTransfer runs on the device's executor, not on the thread that called onSuccess.
        // params is a raw Map and is passed through unchanged.
        manager.executor.execute(() -> manager.scheduleTransfer(mode, update, fileNames, params, callback));
    }
}
