/*
 * Tracks one write during a firmware upgrade through a CountDownLatch shared with a waiting
 * thread. Either outcome counts the latch down. An error also stops the upgrade and reports to the
 * caller.
 */
package app.ble.device;

import SDK.api.callBack.BleDeviceCall;
import SDK.error.Error;

import callback.ErrorCallback;

import java.util.concurrent.CountDownLatch;

public final class FirmwareUpgradeCall extends ErrorCallback<byte[]> {
    public final BleDeviceImpl manager;
    public final CountDownLatch doneLatch;
    public final BleDeviceCall callback;

    public FirmwareUpgradeCall(BleDeviceImpl manager, CountDownLatch doneLatch, BleDeviceCall callback) {
        this.manager = manager;
        this.doneLatch = doneLatch;
        this.callback = callback;
    }

    @Override
    public void onSuccess(byte[] val) {
        doneLatch.countDown();
    }

    @Override
    public void onError(Error error) {
        // Counting down first releases the waiter even if stopUpgradeFirmware or fail throws.
        doneLatch.countDown();
        manager.stopUpgradeFirmware();
        callback.fail(error);
    }
}
