/*
 * Part of the lock stand-in (stubs/lock): a Robolectric shadow that puts the locks in range
 * (DoorLock) into the phone's Bluetooth world, for the tests and the example only.
 * A BluetoothGatt joined to the lock at the device's address: the lock's services, reads, writes
 * answered on FF02, MTU and disconnection, each reported to the app's callback on the main looper.
 */
package lockstandin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private DoorLock lock;
    private volatile boolean closed;

    /** Reported only while the app has not closed this gatt. */
    private void report(Consumer<BluetoothGattCallback> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed) {
                event.accept(getGattCallback());
            }
        });
    }

    private boolean linked() {
        return lock != null && lock.linked();
    }

    /** The link to the lock in range at the device's address, or a failed connection. */
    void link() {
        lock = DoorLock.at(gatt.getDevice().getAddress());
        if (lock == null) {
            report(callback -> callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        } else {
            lock.connect();
            report(callback -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }
    }

    /** The lock leaves the range or drops the link itself. */
    public void dropLink() {
        if (linked()) {
            lock.disconnect();
            report(callback -> callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Implementation
    protected void disconnect() {
        if (linked()) {
            lock.disconnect();
            report(callback -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        if (lock != null) {
            lock.disconnect();
        }
    }

    @Implementation
    protected boolean discoverServices() {
        boolean linked = linked();
        if (linked) {
            report(callback -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        }
        return linked;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return lock == null ? new ArrayList<>() : lock.services();
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!linked()) {
            return false;
        }
        byte[] value = lock.read(characteristic.getUuid());
        report(callback -> {
            characteristic.setValue(value);
            callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!linked()) {
            return false;
        }
        List<byte[]> answers = lock.write(characteristic.getValue());
        report(callback -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        BluetoothGattCharacteristic notify = getService(DoorLock.SERIAL_SERVICE).getCharacteristic(DoorLock.NOTIFY);
        for (byte[] answer : answers) {
            report(callback -> {
                notify.setValue(answer);
                callback.onCharacteristicChanged(gatt, notify);
            });
        }
        return true;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return linked();
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return linked();
    }

    @Implementation
    protected boolean requestMtu(int mtu) {
        if (!linked()) {
            return false;
        }
        int granted = lock.mtu(mtu);
        report(callback -> callback.onMtuChanged(gatt, granted, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
