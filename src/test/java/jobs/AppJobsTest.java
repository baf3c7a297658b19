/*
 * Drives LockModel end to end as React Native would. Each test launches MainActivity, takes the
 * module from the app's current React context, calls its methods and reads back the events it
 * emits. A listener on the context queues every event, and event() takes the next one while
 * pumping the main looper, so a test must consume events in the order the module sends them. The
 * cloud server, the lock and the phone come from LockWorld, whose @Before JUnit runs before this
 * class's launch.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.sydalia.szym.MainActivity;
import com.sydalia.szym.MainApplication;
import com.sydalia.szym.lock.LockModel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ble.BleManager;

import device.DeviceManager;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's jobs, through LockModel as MainApplication registers it with React Native. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends LockWorld {
    /**
     * Each entry is {event name, payload} in arrival order, taken one at a time by event().
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Activity activity;
    private LockModel lockModel;
    /** What React Native hands to a method that returns a promise. */
    private final Promise promise = new Promise() {
        // Outcomes are dropped here: the tests check the events that addDevice sends, not its
        // promise.
        @Override
        public void resolve(Object value) {
        }

        @Override
        public void reject(String code, String message) {
        }
    };

    @Before
    public void launch() {
        // The React context is read right after setup(), so launch relies on that context existing
        // once the activity has been set up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext context = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        context.addEventListener((name, data) -> events.add(new Object[]{name, data}));
        // The cast also checks that the module registered under this name is LockModel itself.
        lockModel = (LockModel) context.getNativeModule("LockModel");
    }

    /**
     * Waits up to until's ten seconds for the next queued event, fails if its name differs, and
     * returns its payload as a map. Events are never skipped, so a stray earlier event fails the
     * check, and the failure message shows that event's payload.
     */
    private Map<String, Object> event(String name) {
        // A one-slot array because the lambda below can only write through an effectively final
        // variable.
        Object[][] found = new Object[1][];
        until(() -> (found[0] = events.poll()) != null);
        assertEquals(name + " " + found[0][1], name, found[0][0]);
        return ((WritableMap) found[0][1]).toHashMap();
    }

    @Test
    public void launchRegistersLockModelAndSetsTheActivity() {
        assertTrue(app instanceof MainApplication);
        assertEquals("LockModel", lockModel.getName());
        ReactContext context = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // The launched activity is the context's current one, so module calls that need an
        // activity see it.
        assertSame(activity, context.getCurrentActivity());
    }

    @Test
    public void initListAddUnlockAndUninit() {
        // The module answers through events rather than return values, so each call is followed by
        // waiting for its event.
        lockModel.initSDK(ApiClientUrl(), "alice", "secret-token");
        event("unlockInitSucceeded");
        lockModel.foundAddDevice();
        assertEquals(LOCK_ID, event("foundAddDevice").get("deviceId"));
        lockModel.addDevice("Front", LOCK_ID, promise);
        assertTrue(String.valueOf(event("addDeviceSucceeded").get("device")).contains("\"deviceName\":\"Front\""));
        lockModel.getDeviceList();
        assertTrue(String.valueOf(event("foundDevices").get("devices")).contains(LOCK_ID));
        lockModel.unlockDevice(LOCK_ID);
        Map<String, Object> opened = event("unlockDoneSucceeded");
        assertEquals(LOCK_ID, opened.get("deviceId"));
        // 87 is the battery the lock reports on unlock; the direct unlock in RulesTest returns the
        // same number.
        assertEquals(87, opened.get("battery"));
        // The unlock record reaches the cloud after the success event, so it is awaited rather
        // than asserted at once.
        until(() -> cloud.openings.containsKey(LOCK_ID));
        // Uninit must leave the SDK uninitialised, the device list and its cache file empty, and
        // the link dropped; the drop is awaited because it comes later.
        lockModel.unInitSDK();
        assertTrue(!sdk.isInit());
        assertTrue(DeviceManager.DeviceManagerHolder.instance.deviceList().isEmpty());
        assertTrue(app.getSharedPreferences("witsystem-device-info-list-cache", 0).getAll().isEmpty());
        until(() -> !lock.linked());
    }

    @Test
    public void failuresComeAsFailureEventsWithTheirMessage() {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network and no cache yet, initSDK reports unlockInitFail with code 400;
        // codes reach JavaScript as strings.
        shadowOf(network).setActiveNetworkInfo(null);
        lockModel.initSDK(ApiClientUrl(), "alice", "secret-token");
        assertEquals("400", event("unlockInitFail").get("code"));
        // The saved network info is restored so the second init can reach the cloud.
        shadowOf(network).setActiveNetworkInfo(online);
        lockModel.initSDK(ApiClientUrl(), "alice", "secret-token");
        event("unlockInitSucceeded");
        shadowOf(BleManager.getInstance().bluetoothAdapter).setEnabled(false);
        lockModel.foundAddDevice();
        // With the adapter off, the add-scan fails with 1001, the same code RulesTest gets from
        // scan and add.
        assertEquals("1001", event("foundAddDeviceFailed").get("code"));
        shadowOf(BleManager.getInstance().bluetoothAdapter).setEnabled(true);
        lockModel.addDevice("Front", LOCK_ID, promise);
        event("addDeviceSucceeded");
        // A second add of the lock already added fails with 1031, and the event's msg field
        // carries the failure text, here user-1.
        lockModel.addDevice("Back", LOCK_ID, promise);
        Map<String, Object> refused = event("addDeviceFailed");
        assertEquals("1031", refused.get("code"));
        assertEquals("user-1", refused.get("msg"));
        // An id not in the device list fails the unlock with 1021.
        lockModel.unlockDevice("SLOCK0A0B0C0D0E0F");
        assertEquals("1021", event("unlockDoneFailed").get("code"));
    }

    /**
     * The cloud server's port is taken per test, so the URL is built from it on each call.
     */
    private String ApiClientUrl() {
        return "http://127.0.0.1:" + cloud.port();
    }
}
