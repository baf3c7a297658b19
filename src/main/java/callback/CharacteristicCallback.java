package callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Abstract callback extending {@link ResultCallback} that is notified when
 * a characteristic value changes (e.g., for notifications or indications).
 */
public abstract class CharacteristicCallback extends ResultCallback<Boolean> {


    /**
     * Callback when a characteristic value changes.
     *
     * @param address the identifier of the remote device
     * @param characteristic the characteristic that changed
     */
    public abstract void onValueChanged(String address, BluetoothGattCharacteristic characteristic);
}
