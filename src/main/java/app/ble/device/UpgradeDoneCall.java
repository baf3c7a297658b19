/*
 * Tracks the final step of a firmware upgrade through a CountDownLatch shared with a waiting
 * thread. Success only counts the latch down. Failure reports to the caller, stops the upgrade,
 * and then counts down.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import java.util.concurrent.CountDownLatch;

public final class UpgradeDoneCall extends BleDeviceCall {
    public final BleDeviceImpl manager;
    public final CountDownLatch doneLatch;
    public final BleDeviceCall callback;


    public UpgradeDoneCall(BleDeviceImpl manager, CountDownLatch doneLatch, BleDeviceCall callback) {
        this.manager = manager;
        this.doneLatch = doneLatch;
        this.callback = callback;
    }

    @Override
    public void success(Object val) {
        doneLatch.countDown();
    }

    @Override
    public void fail(Error error) {
        callback.fail(error);
        manager.stopUpgradeFirmware();
        // The countdown comes last, so the waiter is released only after the caller has been told
        // and the upgrade has been stopped.
        doneLatch.countDown();
    }
}
