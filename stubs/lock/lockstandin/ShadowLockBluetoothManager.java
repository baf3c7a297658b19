/*
 * Part of the lock stand-in (stubs/lock): a Robolectric shadow that puts the locks in range
 * (DoorLock) into the phone's Bluetooth world, for the tests and the example only.
 * The connection state of a device is the state of its lock's link.
 */
package lockstandin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

@Implements(BluetoothManager.class)
public class ShadowLockBluetoothManager extends ShadowBluetoothManager {
    @Implementation
    protected int getConnectionState(BluetoothDevice device, int profile) {
        DoorLock lock = DoorLock.at(device.getAddress());
        return lock != null && lock.linked() ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }
}
