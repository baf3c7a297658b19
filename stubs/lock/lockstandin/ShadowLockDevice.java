/*
 * Part of the lock stand-in (stubs/lock): a Robolectric shadow that puts the locks in range
 * (DoorLock) into the phone's Bluetooth world, for the tests and the example only.
 * A BluetoothDevice at a lock's address has the lock's deviceId as its name, and its connectGatt
 * is joined to the lock.
 */
package lockstandin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Resetter
    public static void clearLocks() {
        DoorLock.clearRange();
    }

    @Implementation
    protected String getName() {
        DoorLock lock = DoorLock.at(device.getAddress());
        return lock != null ? lock.deviceId : super.getName();
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((ShadowLockGatt) Shadow.extract(gatt)).link();
        return gatt;
    }
}
