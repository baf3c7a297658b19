/*
 * Checks one connection lifetime of an added lock: connect and disconnect, scan-and-connect
 * reporting the lock's name, then the exact states a connectChange listener receives across an
 * adapter off and on broadcast and a link dropped from the lock's side. It starts from LockWorld's
 * addAndConnect.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.callBack.BleDeviceScanCall;
import SDK.ble.entity.ConnectStatus;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.ble.BleManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lockstandin.ShadowLockGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Own locks: scan, connect and the connection's states. BleManager registers its adapter-state
 * receiver once a process, on the Application of its time: this class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends LockWorld {
    @Test
    public void ownLocksScanConnectAndReportTheirState() {
        addAndConnect();
        assertTrue(sdk.getBleDevice().isConnect());
        sdk.getBleDevice().disconnect();
        // The disconnect settles on the main looper, so it is idled before isConnect is read.
        idle(Duration.ofMillis(100));
        assertFalse(sdk.getBleDevice().isConnect());
        List<String> seen = new CopyOnWriteArrayList<>();
        sdk.getBleDevice().scanConnect(new BleDeviceScanCall() {
            @Override
            public void scanResult(String name, int rssi) {
                seen.add(name);
            }
        });
        // The scan is stopped once a first name arrives; the last assertion shows the lock's id
        // was the only one seen.
        until(() -> !seen.isEmpty());
        sdk.getBleDevice().stopScan();
        List<ConnectStatus> states = new CopyOnWriteArrayList<>();
        // Registered before connect, so CONNECTED is the first state recorded.
        assertTrue(sdk.getBleDevice().connectChange((id, status) -> states.add(status)));
        succeed((BleDeviceCall<Integer> call) -> sdk.getBleDevice().connect(LOCK_ID, false, call));
        // These broadcasts reach BluetoothStateReceiver, which reports BLE_OFF and then BLE_ON to
        // the listener.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(Duration.ofMillis(100));
        ShadowLockGatt gatt = Shadow.extract(BleManager.getInstance().gatt);
        // Dropping the link from the lock's side makes the listener receive DISCONNECTING, the
        // last state expected.
        gatt.dropLink();
        until(() -> states.contains(ConnectStatus.DISCONNECTING));
        // The list is compared whole: no state is reported twice and none besides these four.
        assertEquals(Arrays.asList(ConnectStatus.CONNECTED, ConnectStatus.BLE_OFF, ConnectStatus.BLE_ON, ConnectStatus.DISCONNECTING), states);
        assertTrue(sdk.getBleDevice().cancelConnectChange());
        assertEquals(Arrays.asList(LOCK_ID), seen);
    }

}
