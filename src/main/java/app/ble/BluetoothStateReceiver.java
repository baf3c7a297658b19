/*
 * Turns the adapter-state broadcast into connection-status notices for the BleManager it was built
 * with, passing BLE_ON or BLE_OFF with a null device id.
 */
package app.ble;

import SDK.ble.entity.ConnectStatus;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the manager's connection listeners when the adapter turns on (BLE_ON) or off (BLE_OFF).
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final BleManager manager;

    public BluetoothStateReceiver(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as ERROR, and the turning-on and turning-off states fall through,
        // so only the two settled states reach listeners.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            manager.notifyConnectStatus(null, ConnectStatus.BLE_ON);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            manager.notifyConnectStatus(null, ConnectStatus.BLE_OFF);
        }
    }
}
