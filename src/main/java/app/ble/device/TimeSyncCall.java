/*
 * Callback for updateDeviceTime that ignores the reply packet, reports Boolean.TRUE on success and
 * passes failures through unchanged.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import app.ble.frame.Packet;

public final class TimeSyncCall extends BleDeviceCall {
    public final BleDeviceCall call;

    public TimeSyncCall(BleDeviceCall bleDeviceCall) {
        this.call = bleDeviceCall;
    }

    @Override
    public final void success(Object obj) {
        this.call.success(Boolean.TRUE);
    }

    @Override
    public final void fail(Error error) {
        this.call.fail(error);
    }
}
