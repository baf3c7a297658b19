/*
 * Sets up the surroundings every job test runs in, and the helpers that wait on asynchronous work.
 * @Before starts the cloud server, points ApiClient at it, places one lock by id and readies the
 * phone; @After uninitialises the SDK, lets pending looper work run and stops the server. until
 * and idle advance Robolectric's main looper while sleeping briefly so other threads can progress.
 * succeed and fail hand an Outcome to a call, wait for it and assert how it ended; initSdk and
 * addAndConnect build the usual starting states from them.
 */
package jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import SDK.api.WitsystemSDKV2;
import SDK.api.callBack.BleDeviceCall;
import SDK.api.callBack.InitSDKCall;
import SDK.config.WitsystemSDKConfig;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.sdk.WitsystemSDKV2Impl;

import android.app.Application;
import android.os.Looper;

import app.api.ApiClient;
import app.ble.BleManager;

import cloudstandin.CloudServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lockstandin.DoorLock;
import lockstandin.Phone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The world around the app under test: the cloud replacement on a free port, one lock in range,
 * and the phone ready. The SDK is left uninitialised after each test.
 */
public abstract class LockWorld {
    protected static final String LOCK_ID = "SLOCKA4C138F2E5B0";

    protected Application app;
    protected CloudServer cloud;
    protected DoorLock lock;
    /**
     * The SDK is a process-wide singleton, so state left by one test would carry into the next;
     * release undoes it.
     */
    protected final WitsystemSDKV2 sdk = WitsystemSDKV2Impl.getInstance();

    @Before
    public void world() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudServer.start(0, Paths.get("stubs/cloud"));
        // ApiClient builds every request URL from serverUrl, so setting it here covers each SDK
        // call that posts to the cloud.
        ApiClient.serverUrl = "http://127.0.0.1:" + cloud.port();
        lock = DoorLock.place(LOCK_ID);
        Phone.ready(app);
    }

    @After
    public void release() {
        // Uninitialising clears the devices, the link and the config, so the next test starts from
        // an uninitialised SDK.
        if (sdk.isInit()) {
            sdk.unInitSDK();
        }
        // Lets the teardown's pending main-looper work finish before the server stops.
        idle(Duration.ofMillis(300));
        cloud.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each idle, so one that already holds returns at once
        // without advancing the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(Duration.ofMillis(10));
        }
    }

    protected static void idle(Duration duration) {
        // idleFor advances the looper's clock and runs tasks due within it, so delayed posts fire
        // without real waiting; the short sleep gives background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A BleDeviceCall that keeps its outcome. */
    protected static class Outcome<T> extends BleDeviceCall<T> {
        /**
         * The fields are volatile and done is written last in each callback, so once until reads
         * done as true, the value or error written before it is visible.
         */
        volatile T value;
        volatile Error error;
        volatile boolean done;

        @Override
        public void success(T data) {
            value = data;
            done = true;
        }

        @Override
        public void fail(Error e) {
            error = e;
            done = true;
        }
    }

    protected static <T> T succeed(Consumer<BleDeviceCall<T>> call) {
        Outcome<T> outcome = new Outcome<>();
        call.accept(outcome);
        until(() -> outcome.done);
        // The message is built only from a failure, showing its code and text; with no error it is
        // null and the assertion passes.
        assertNull(outcome.error == null ? null : outcome.error.getCode() + " " + outcome.error.getError(), outcome.error);
        return outcome.value;
    }

    protected static <T> Error fail(Consumer<BleDeviceCall<T>> call) {
        Outcome<T> outcome = new Outcome<>();
        call.accept(outcome);
        until(() -> outcome.done);
        // A success here is reported with its value, so an unexpected pass shows what came back.
        assertNotNull("expected a failure, got " + outcome.value, outcome.error);
        return outcome.error;
    }

    protected Error initSdk() {
        return initSdk("aes-key");
    }

    /** Initialises the SDK with the given AES key for the device-list cache; null on success. */
    protected Error initSdk(String aesKey) {
        // One-slot arrays let the anonymous callback record the error and the completion.
        Error[] result = new Error[1];
        boolean[] done = new boolean[1];
        sdk.initSDK(new WitsystemSDKConfig("app-id", "app-secret", "token", aesKey, "rsa-key", app), new InitSDKCall() {
            @Override
            public void success() {
                done[0] = true;
            }

            @Override
            public void fail(Error error) {
                result[0] = error;
                done[0] = true;
            }
        });
        until(() -> done[0]);
        // After a successful init the adapter is enabled through its shadow, so scans and connects
        // start with Bluetooth on.
        if (result[0] == null) {
            shadowOf(BleManager.getInstance().bluetoothAdapter).setEnabled(true);
        }
        return result[0];
    }

    /** Initialises the SDK and adds the lock in range, then connects to it. */
    protected DeviceUser addAndConnect() {
        assertNull(initSdk());
        DeviceUser user = succeed(call -> sdk.getAddBleDevice().add(LOCK_ID, call));
        // Runs the add's pending looper work before the connect starts.
        idle(Duration.ofMillis(300));
        succeed((BleDeviceCall<Integer> call) -> sdk.getBleDevice().connect(LOCK_ID, false, call));
        return user;
    }
}
