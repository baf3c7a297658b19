/*
 * Part of the lock stand-in (stubs/lock): a Robolectric shadow that puts the locks in range
 * (DoorLock) into the phone's Bluetooth world, for the tests and the example only.
 * A scan reports each lock in range that a filter matches, one at a time as a radio hears them:
 * each after a short random delay of its own, so the first to come varies from scan to scan.
 */
package lockstandin;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadLocalRandom;

@Implements(BluetoothLeScanner.class)
public class ShadowLockScanner extends ShadowBluetoothLeScanner {
    private final Set<ScanCallback> scanning = new CopyOnWriteArraySet<>();

    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        scanning.add(callback);
        List<DoorLock> locks = new ArrayList<>(DoorLock.inRange());
        Collections.shuffle(locks);
        long delay = 0;
        for (DoorLock lock : locks) {
            ScanResult result = lock.advertisement();
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(result))) {
                delay += 1 + ThreadLocalRandom.current().nextInt(50);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (scanning.contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }, delay);
            }
        }
    }

    @Implementation
    protected void stopScan(ScanCallback callback) {
        scanning.remove(callback);
    }
}
