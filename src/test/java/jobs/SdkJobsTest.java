/*
 * Runs the SDK's lock jobs end to end and checks each result three ways: the value handed to the
 * callback, the simulated lock's state (its credentials, settings, log, firmware parts and heard
 * commands), and the cloud's in-memory maps. Most tests start from addAndConnect, and the rest
 * start from initSdk. A job is driven through succeed, which passes in a callback and returns the
 * result that the test asserts on. Callbacks and cloud uploads arrive on other threads, so each
 * test waits with until for the state it expects before asserting, and uses idle where it must
 * show that nothing more happens.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import SDK.api.BleDevice;
import SDK.api.DeviceManage;
import SDK.api.callBack.AddBleScanCall;
import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.CommandRepeatArray;
import SDK.api.parameter.DeviceOtherFunction;
import SDK.api.parameter.DeviceRecord;
import SDK.api.parameter.DeviceStatusInfo;
import SDK.api.parameter.FaceActionList;
import SDK.api.parameter.FirmwareUpdate;
import SDK.api.parameter.Hardware;
import SDK.api.parameter.UserAuthType;
import SDK.ble.entity.WriteMode;
import SDK.error.Error;
import SDK.modles.DeviceUser;

import app.api.ApiClient;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's jobs, through WitsystemSDKV2Impl.getInstance() after initSDK, with a lock stand-in in
 * range.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest extends LockWorld {
    /**
     * Start of the validity window passed to every timed add (user, disposable and cycle
     * credentials); it lies below END, so the window is not empty.
     */
    private static final long BEGIN = 1_700_000_000L;
    private static final long END = 1_800_000_000L;
    /**
     * Repeat days for the cycle credentials, shared by the password, card, fingerprint and face
     * tests.
     */
    private final CommandRepeatArray weekdays = new CommandRepeatArray(DayOfWeek.MONDAY, DayOfWeek.FRIDAY);

    /**
     * Fetched from the SDK on every use, so a test always talks to the SDK's current device
     * object.
     */
    private BleDevice device() {
        return sdk.getBleDevice();
    }

    /**
     * The cloud keeps one lock's credentials under keys of the form type + "/" + uid, for example
     * "Password/123456" or "Card/0A0B0C02".
     */
    private Map<String, JsonObject> cloudCredentials() {
        return cloud.expandInfo.get(LOCK_ID);
    }

    @Test
    public void lookupsDecodeTheCloudsLocks() {
        // Every later call needs a set-up SDK, so the test expects initSdk to return null before
        // going on.
        assertNull(initSdk());
        succeed((BleDeviceCall<DeviceUser> call) -> sdk.getAddBleDevice().add(LOCK_ID, call));
        DeviceManage manage = sdk.getDeviceManage();
        assertEquals(1, manage.deviceList().size());
        assertTrue(manage.isDeviceInfo(LOCK_ID));
        // An id that was never added must not be reported as known.
        assertFalse(manage.isDeviceInfo("SLOCK000000000000"));
        // The version the lock reported during add is kept in the SDK's device info.
        assertEquals("0102", manage.getDeviceInfo(LOCK_ID).getDevice().getVersion());
        assertEquals(Arrays.asList(Hardware.face, Hardware.buzzer, Hardware.voice, Hardware.mark, Hardware.card,
                Hardware.keyboard, Hardware.ble), manage.supportedHardwareList(LOCK_ID));
        assertTrue(manage.isSupportedHardware(LOCK_ID, Hardware.card));
        assertFalse(manage.isSupportedHardware(LOCK_ID, Hardware.wifi));
        // The expected password sum and the card types and other functions below are what the SDK
        // decodes from this lock's registration.
        assertEquals(0x6C, manage.deviceFunctionInfo(LOCK_ID).getPasswordSum());
        assertEquals(Arrays.asList(UserAuthType.Admin, UserAuthType.User, UserAuthType.Disposable, UserAuthType.Secure,
                UserAuthType.Time, UserAuthType.Cycle), manage.deviceFunctionInfo(LOCK_ID).getCardType());
        assertEquals(Arrays.asList(DeviceOtherFunction.Ota, DeviceOtherFunction.CloseCard, DeviceOtherFunction.PasswordInit),
                manage.deviceFunctionInfo(LOCK_ID).getOtherFunction());
        // Pushes a new status straight to the cloud, leaving the lock out, so that the figures
        // asserted below can only have come from refreshDevice.
        ApiClient.request("/api/v2/device/slock/update/status", false,
                "{\"deviceId\":\"" + LOCK_ID + "\",\"statusCode\":\"02010003000102FFFFFFFFFF\",\"volume\":3}");
        // A code of 0 means the refresh succeeded; the status read next is the one refreshDevice
        // fetched.
        assertEquals(0, manage.refreshDevice(LOCK_ID).getCode());
        DeviceStatusInfo status = manage.getDeviceStatus(LOCK_ID);
        assertEquals(2, status.getLockMode());
        assertEquals(3, status.getVolume());
        assertEquals(30, status.getMotorTime());
        assertEquals(200, status.getAutoCloseLockTime());
        // Refreshing all devices must neither drop this lock nor add it a second time.
        assertEquals(0, manage.refreshAllDevice().getCode());
        assertEquals(1, manage.deviceList().size());
    }

    @Test
    public void addWithUserIdAndSecretThenCancelAdd() {
        assertNull(initSdk());
        DeviceUser user = succeed(call -> sdk.getAddBleDevice().add(LOCK_ID, "u1", "s3cret", call));
        assertEquals("Admin", user.getAuthType());
        // The lock must have received exactly these two commands during the add.
        assertEquals(Arrays.asList("4/28", "4/28"), lock.heard);
        assertTrue(lock.owned);
        // A scan that is never stopped by its caller is stopped by cancelAdd, so a new one starts.
        List<String> found = new CopyOnWriteArrayList<>();
        // Failures go into the same list as "fail " plus the code, so any failed scan breaks the
        // equality check further down.
        AddBleScanCall scan = new AddBleScanCall() {
            @Override
            public void scanResult(String name, int rssi, byte[] record) {
                found.add(name);
            }

            @Override
            public void fail(Error error) {
                found.add("fail " + error.getCode());
            }
        };
        sdk.getAddBleDevice().scan(scan);
        // The first scan is left running on purpose; only cancelAdd stands between it and the
        // second scan.
        until(() -> found.size() == 1);
        sdk.getAddBleDevice().cancelAdd();
        sdk.getAddBleDevice().scan(scan);
        until(() -> found.size() == 2);
        // Both entries are the lock's id, so neither scan reported a failure.
        assertEquals(Arrays.asList(LOCK_ID, LOCK_ID), found);
        // Ends the second scan so that it does not run on after the test.
        sdk.getAddBleDevice().stopScan();
    }

    @Test
    public void unlockGivesTheBatteryAndIsRecorded() {
        addAndConnect();
        // Set before unlocking, because unlock reports the battery level that the lock gives at
        // that moment.
        lock.battery = 64;
        assertEquals(Integer.valueOf(64), succeed((BleDeviceCall<Integer> call) -> device().unlock(call)));
        assertEquals(2, lock.opened);
        // The opening is uploaded after the callback has fired, so the test waits until it reaches
        // the cloud.
        until(() -> cloud.openings.containsKey(LOCK_ID));
        // The first uploaded opening for this lock must carry the outcome and the battery level
        // that the callback reported.
        assertEquals("Success", cloud.openings.get(LOCK_ID).get(0).get("results").getAsString());
        assertEquals(64, cloud.openings.get(LOCK_ID).get(0).get("battery").getAsInt());
    }

    @Test
    public void passwordsAreAddedFrozenAndDeleted() {
        addAndConnect();
        // Each add returns the password text it was given, and the five adds together cover every
        // password kind the device offers.
        assertEquals("123456", succeed((BleDeviceCall<String> call) -> device().addAdminPassword("123456", call)));
        assertEquals("22334455", succeed((BleDeviceCall<String> call) -> device().addSecurePassword("22334455", call)));
        assertEquals("303030", succeed((BleDeviceCall<String> call) -> device().addUserPassword("303030", BEGIN, END, call)));
        assertEquals("404040", succeed((BleDeviceCall<String> call) -> device().addDisposablePassword("404040", BEGIN, END, call)));
        assertEquals("50505050", succeed((BleDeviceCall<String> call) -> device().addCyclePassword("50505050", BEGIN, END, weekdays, call)));
        assertEquals(5, lock.credentials.size());
        // The cycle password reaches the cloud with its kind, under the key "Password/" plus the
        // password.
        assertEquals("Cycle", cloudCredentials().get("Password/50505050").get("authType").getAsString());
        succeed((BleDeviceCall<String> call) -> device().freezePassword("123456", call));
        // The lock keys credentials as kind + "/" + uid, with 6 for passwords, 7 for cards, 8 for
        // fingerprints and 9 for faces, and maps each key to its frozen flag.
        assertTrue(lock.credentials.get("6/123456"));
        assertTrue(cloudCredentials().get("Password/123456").get("freeze").getAsBoolean());
        succeed((BleDeviceCall<String> call) -> device().unfreezePassword("123456", call));
        assertFalse(lock.credentials.get("6/123456"));
        succeed((BleDeviceCall<String> call) -> device().deletePassword("123456", call));
        assertFalse(lock.credentials.containsKey("6/123456"));
        assertFalse(cloudCredentials().containsKey("Password/123456"));
        // cancelAddPassword takes no callback, so the test waits until the lock has heard the
        // cancel command.
        device().cancelAddPassword();
        until(() -> lock.heard.contains("6/3"));
    }

    @Test
    public void cardsAreAddedFrozenAndDeleted() {
        addAndConnect();
        // The reader's card number decides the uid: 0x0A0B0C01 comes back as the eight-digit hex
        // text "0A0B0C01".
        lock.cardOnReader = 0x0A0B0C01;
        assertEquals("0A0B0C01", succeed((BleDeviceCall<String> call) -> device().addAdminCard(call)));
        lock.cardOnReader = 0x0A0B0C02;
        assertEquals("0A0B0C02", succeed((BleDeviceCall<String> call) -> device().addSecureCard(call)));
        lock.cardOnReader = 0x0A0B0C03;
        assertEquals("0A0B0C03", succeed((BleDeviceCall<String> call) -> device().addUserCard(BEGIN, END, call)));
        lock.cardOnReader = 0x0A0B0C04;
        assertEquals("0A0B0C04", succeed((BleDeviceCall<String> call) -> device().addCycleCard(BEGIN, END, weekdays, call)));
        // All four cards reach the cloud, one entry for each.
        assertEquals(4, cloudCredentials().size());
        succeed((BleDeviceCall<String> call) -> device().freezeCard("0A0B0C02", call));
        assertTrue(lock.credentials.get("7/0A0B0C02"));
        succeed((BleDeviceCall<String> call) -> device().unfreezeCard("0A0B0C02", call));
        assertFalse(cloudCredentials().get("Card/0A0B0C02").get("freeze").getAsBoolean());
        succeed((BleDeviceCall<String> call) -> device().deleteCard("0A0B0C02", call));
        // Deleting one card of four leaves three on the lock.
        assertEquals(3, lock.credentials.size());
        device().cancelAddCard();
        until(() -> lock.heard.contains("7/3"));
    }

    /** Keeps the progress reports of an enrolment. */
    private static final class Enrolment extends Outcome<String> {
        /**
         * Progress arrives on the SDK's pool threads, so the list must accept concurrent adds.
         */
        final List<String> steps = new CopyOnWriteArrayList<>();

        @Override
        public void progress(int percent, int number) {
            // Fingerprint progress is kept as "step/total", for example "1/3".
            steps.add(percent + "/" + number);
        }

        @Override
        public void progress(int success, int failure, FaceActionList action) {
            // Face progress is kept as "successes/failures action", for example "1/5 middle".
            steps.add(success + "/" + failure + " " + action);
        }
    }

    /** Progress is reported from the SDK's thread pool, so in any order. */
    private static List<String> sorted(List<String> steps) {
        List<String> sorted = new ArrayList<>(steps);
        // A null comparator sorts by the Strings' natural order, which works only while each step
        // has one digit; "10/12" would sort before "2/12".
        sorted.sort(null);
        return sorted;
    }

    /**
     * Submits the enrolment, waits for its end and fails the test on any error. Progress reports
     * can still land after done, so callers wait for the step count on their own.
     */
    private Enrolment enrol(java.util.function.Consumer<BleDeviceCall<String>> call) {
        Enrolment enrolment = new Enrolment();
        call.accept(enrolment);
        until(() -> enrolment.done);
        assertNull(enrolment.error);
        return enrolment;
    }

    @Test
    public void fingerprintsAreEnrolledWithProgressFrozenAndDeleted() {
        addAndConnect();
        Enrolment admin = enrol(call -> device().addAdminMark(call));
        // Uids are given out in order: the first fingerprint is "0001" and the fourth is "0004".
        assertEquals("0001", admin.value);
        // The wait is needed because the last progress report can arrive after the result.
        until(() -> admin.steps.size() == 3);
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), sorted(admin.steps));
        // The name given to the secure fingerprint is checked in the cloud below.
        assertEquals("0002", enrol(call -> device().addSecureMark("Hall", call)).value);
        assertEquals("0003", enrol(call -> device().addUserMark(BEGIN, END, call)).value);
        assertEquals("0004", enrol(call -> device().addCycleMark(BEGIN, END, weekdays, call)).value);
        assertEquals(4, cloudCredentials().size());
        assertEquals("Hall", cloudCredentials().get("Mark/0002").get("name").getAsString());
        succeed((BleDeviceCall<String> call) -> device().freezeMark("0003", call));
        assertTrue(lock.credentials.get("8/0003"));
        succeed((BleDeviceCall<String> call) -> device().unfreezeMark("0003", call));
        succeed((BleDeviceCall<String> call) -> device().deleteMark("0003", call));
        assertFalse(lock.credentials.containsKey("8/0003"));
        assertFalse(cloudCredentials().containsKey("Mark/0003"));
        device().cancelAddMark();
        until(() -> lock.heard.contains("8/3"));
    }

    @Test
    public void facesAreEnrolledWithActionsFrozenAndDeleted() {
        addAndConnect();
        Enrolment admin = enrol(call -> device().addAdminFace(call));
        assertEquals("0001", admin.value);
        // Face enrolment takes five steps, one for each head position, where fingerprints take
        // three.
        until(() -> admin.steps.size() == 5);
        assertEquals(Arrays.asList("1/5 middle", "2/5 right", "3/5 left", "4/5 down", "5/5 up"), sorted(admin.steps));
        assertEquals("0002", enrol(call -> device().addSecureFace(call)).value);
        assertEquals("0003", enrol(call -> device().addUserFace(BEGIN, END, call)).value);
        assertEquals("0004", enrol(call -> device().addCycleFace(BEGIN, END, weekdays, call)).value);
        succeed((BleDeviceCall<String> call) -> device().freezeFace("0002", call));
        assertTrue(cloudCredentials().get("Face/0002").get("freeze").getAsBoolean());
        succeed((BleDeviceCall<String> call) -> device().unfreezeFace("0002", call));
        assertFalse(lock.credentials.get("9/0002"));
        succeed((BleDeviceCall<String> call) -> device().deleteFace("0002", call));
        assertEquals(3, lock.credentials.size());
        device().cancelAddFace();
        until(() -> lock.heard.contains("9/3"));
    }

    @Test
    public void settingsAreReadAndWrittenAndReachTheCloud() {
        addAndConnect();
        // Reading the status also uploads it, which is why the cloud's status code is checked
        // right after.
        DeviceStatusInfo read = succeed((BleDeviceCall<DeviceStatusInfo> call) -> device().readDeviceStatus(call));
        assertEquals(5, read.getVolume());
        assertEquals(300, read.getMotorTime());
        // The cloud changes this device object in place, so the same reference shows the volume
        // written later.
        JsonObject cloudDevice = cloud.locks.get(LOCK_ID).getAsJsonObject("device");
        assertEquals("00010105000A3CFFFFFFFFFF", cloudDevice.get("statusCode").getAsString());
        read.setVolume(9);
        read.setLockMode(1);
        // Writes the changed volume and lock mode back to the lock.
        succeed((BleDeviceCall<DeviceStatusInfo> call) -> device().updateDeviceStatus(read, call));
        // In the lock's settings array, slot 3 holds the volume and slot 0 the lock mode.
        assertEquals(9, lock.settings[3]);
        assertEquals(1, lock.settings[0]);
        assertEquals(9, cloudDevice.get("volume").getAsInt());
        // The SDK's cached status must take the new volume without a refresh.
        assertEquals(9, sdk.getDeviceManage().getDeviceStatus(LOCK_ID).getVolume());
    }

    @Test
    public void clockIsSet() {
        addAndConnect();
        // The lock's clock is put off by 5000; after the time is set, the offset must be within 5
        // of zero.
        lock.clockOffset = -5000;
        assertTrue(succeed((BleDeviceCall<Boolean> call) -> device().updateDeviceTime(call)));
        assertTrue(Math.abs(lock.clockOffset) < 5);
    }

    @Test
    public void recordsArePagedAndUploaded() {
        addAndConnect();
        // Forty entries of eight bytes each: mode byte 0x02, a two-byte uid from i, and a
        // four-byte timestamp 0x65 0 0 i.
        for (int i = 0; i < 40; i++) {
            lock.log.add(new byte[]{0x01, 0x02, 0, (byte) i, 0x65, 0, 0, (byte) i});
        }
        List<DeviceRecord> records = succeed((BleDeviceCall<List<DeviceRecord>> call) -> device().readDeviceRecord(call));
        // Reading also empties the lock's log and uploads every record it returned.
        assertEquals(41, records.size());
        // Entry 2 carries the data added with i = 1: mode "02", uid bytes 00 01 give "0001", and
        // timestamp bytes 65 00 00 01 give 0x65000001.
        assertEquals("02", records.get(2).getMode());
        assertEquals("0001", records.get(2).getUid());
        assertEquals(0x65000001L, records.get(2).getTimestamp());
        assertTrue(lock.log.isEmpty());
        assertEquals(41, cloud.logs.get(LOCK_ID).size());
    }

    @Test
    public void firmwareIsCheckedAndUpgradedAtBothSpeeds() throws Exception {
        addAndConnect();
        // The check compares the lock's version 0102 with the newest firmware for its model, 0103.
        FirmwareUpdate update = succeed((BleDeviceCall<FirmwareUpdate> call) -> device().checkFirmwareUpdates(call));
        assertTrue(update.isUpdate());
        assertEquals("0103", update.getNewVersion());
        assertEquals("0102", update.getOldVersion());
        List<Double> progress = new ArrayList<>();
        // The upgrade call without a write mode, given a callback that keeps every progress
        // fraction.
        Outcome<String> medium = new Outcome<String>() {
            @Override
            public void progress(double value) {
                progress.add(value);
            }
        };
        device().upgradeFirmware(update, medium);
        until(() -> medium.done);
        assertEquals("0103", medium.value);
        // Progress is a fraction and must end at exactly 1.0.
        assertEquals(1.0, progress.get(progress.size() - 1), 1e-9);
        // The lock receives the app part before the boot part; one upgrade writes two parts.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/cloud/firmware/b-app.bin")), lock.firmwareParts.get(0)));
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/cloud/firmware/a-boot.bin")), lock.firmwareParts.get(1)));
        assertEquals("0103", cloud.locks.get(LOCK_ID).getAsJsonObject("device").get("version").getAsString());
        // Each upgrade here starts from a fresh connection.
        succeed((BleDeviceCall<Integer> call) -> device().connect(LOCK_ID, false, call));
        assertEquals("0103", succeed((BleDeviceCall<String> call) -> device().upgradeFirmware(WriteMode.HIGH_SPEED, update, call)));
        // The high-speed upgrade has added its two parts to the two from the first upgrade.
        assertEquals(4, lock.firmwareParts.size());
        // Stopped at its first progress report, an upgrade neither fails nor succeeds, and the link is closed.
        succeed((BleDeviceCall<Integer> call) -> device().connect(LOCK_ID, false, call));
        Outcome<String> stopped = new Outcome<String>() {
            @Override
            public void progress(double value) {
                // Stops the upgrade from inside its own progress callback, on the first report.
                device().stopUpgradeFirmware();
            }
        };
        device().upgradeFirmware(update, stopped);
        until(() -> !device().isConnect());
        // Gives a late success or failure time to arrive before the test checks that none came.
        idle(Duration.ofMillis(500));
        assertFalse(stopped.done);
        // The count is unchanged, so the stopped upgrade left no part on the lock.
        assertEquals(4, lock.firmwareParts.size());
    }

    @Test
    public void resetForgetsTheLockOnBothSides() {
        addAndConnect();
        // A reset must clear the lock's owner and key, remove the lock from the cloud and from the
        // SDK's list, and then drop the connection.
        assertTrue(succeed((BleDeviceCall<Boolean> call) -> device().deleteAndInitDevice(call)));
        assertFalse(lock.owned);
        assertNull(lock.key);
        assertTrue(cloud.locks.isEmpty());
        assertFalse(sdk.getDeviceManage().isDeviceInfo(LOCK_ID));
        // The link closes after the callback, so the test waits before checking it.
        idle(Duration.ofMillis(100));
        assertFalse(device().isConnect());
    }
}
