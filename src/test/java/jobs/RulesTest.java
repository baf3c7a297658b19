/*
 * Pins the rules beneath the jobs: packet framing, status encoding, the encrypted device-list
 * cache, the checks that gate scans and adds, user roles, password lengths, and how a bad key, a
 * bad firmware part, a refused freeze or a reply without a result ends a command. Most tests start
 * from initSdk or addAndConnect in LockWorld, change one thing on the lock, the cloud or a system
 * shadow, and assert the error code that results, so each code is tied to one condition.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SDK.api.callBack.AddBleScanCall;
import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.DeviceStatusInfo;
import SDK.api.parameter.FirmwareUpdate;
import SDK.error.Error;
import SDK.modles.DeviceUser;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import app.ble.BleManager;
import app.ble.device.BleDeviceImpl;
import app.ble.frame.Packet;
import app.ble.frame.PacketParser;
import app.crypto.aes.AesUtil;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import lockstandin.DoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends LockWorld {

    @Test
    public void packetsAreWrittenAndParsedInBothFrameForms() {
        // create builds a request-form packet from a string id, a code and a sub-code; toBytes
        // writes the full frame, which the array pins byte for byte.
        Packet request = PacketParser.create("01", 0x10, 0x02);
        assertArrayEquals(new byte[]{(byte) 0xE1, 0, 5, 3, 0x10, 2, 1, (byte) 0xFC}, request.toBytes());
        // A packet in the other frame form, built by hand: marker and sub-code set directly and
        // the payload given as hex text.
        Packet time = new Packet();
        time.marker = 0xE7;
        time.subCode = 0x02;
        time.setPayloadHex("FFFFFFFF00000001");
        assertArrayEquals(new byte[]{(byte) 0xE7, 2, -1, -1, -1, -1, 0, 0, 0, 1, (byte) 0xE6}, time.toBytes());

        // An answer-form frame parses into an error code, a payload and its code.
        Packet answer = PacketParser.parse(new byte[]{(byte) 0xE2, 0, 7, 3, 0x20, 0x0A, 4, 9, 8, 0x2B});
        assertEquals(Integer.valueOf(4), answer.errorCode);
        assertArrayEquals(new Integer[]{9, 8}, answer.payload);
        assertEquals(Integer.valueOf(0x20), answer.code);
        // A request-form frame parses with a null error code and only its payload.
        Packet plain = PacketParser.parse(new byte[]{(byte) 0xE1, 0, 5, 3, 0x10, 2, 1, (byte) 0xFC});
        assertNull(plain.errorCode);
        assertArrayEquals(new Integer[]{1}, plain.payload);
        // The short form parses too: an answer carries error code 0 and its payload, a request
        // carries no error code and an empty payload.
        Packet shortAnswer = PacketParser.parse(new byte[]{(byte) 0xE8, 3, 0, 87, 0x42});
        assertEquals(Integer.valueOf(0), shortAnswer.errorCode);
        assertArrayEquals(new Integer[]{87}, shortAnswer.payload);
        Packet shortRequest = PacketParser.parse(new byte[]{(byte) 0xE7, 1, (byte) 0xE8});
        assertNull(shortRequest.errorCode);
        assertEquals(0, shortRequest.payload.length);
        // A frame cut short parses to null rather than throwing.
        assertNull(PacketParser.parse(new byte[]{(byte) 0xE2, 0}));
    }

    @Test
    public void statusBytesDecodeAndEncode() {
        // codeToDeviceStatusInfo reads the reply's payload into fields; toHexString encodes the
        // fields back, here to the asserted hex.
        Packet reply = PacketParser.parse(new byte[]{(byte) 0xE2, 0, 17, 3, 0x20, 0x0A, 0, 2, 1, 0, 7, 1, 12, 50, 1, 2, 3, 4, 0, 0});
        DeviceStatusInfo status = DeviceStatusInfo.codeToDeviceStatusInfo(reply);
        assertEquals(2, status.getLockMode());
        assertTrue(status.isLock());
        assertFalse(status.isAntiPryingAlarm());
        assertEquals(7, status.getVolume());
        assertEquals(360, status.getMotorTime());
        assertEquals(5000, status.getAutoCloseLockTime());
        assertEquals(0, status.getLockBody());
        assertEquals("0201000701" + "0C32" + "0102030400", status.toHexString());
        // A status hex too short for every field decodes to the same encoding as a new
        // DeviceStatusInfo, so the missing fields keep their defaults.
        assertEquals(new DeviceStatusInfo().toHexString(), DeviceStatusInfo.codeToDeviceStatusInfo("0201").toHexString());
        // After both setters run, the substring checks pin bytes 5 and 6 of the encoding, hex
        // characters 10 to 13.
        status.setMotorTime(310);
        status.setAutoCloseLockTime(30000);
        assertEquals("0A", status.toHexString().substring(10, 12));
        assertEquals("FF", status.toHexString().substring(12, 14));
    }

    @Test
    public void theCacheIsReadOfflineOnlyWithItsKey() {
        assertNull(initSdk());
        succeed((BleDeviceCall<DeviceUser> call) -> sdk.getAddBleDevice().add(LOCK_ID, call));
        // With no network and the server stopped, the second init can only succeed from the
        // encrypted cache written by the first.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        cloud.stop();
        assertNull(initSdk());
        // The cached list gives the added lock back, and its device info is known offline.
        assertEquals(LOCK_ID, sdk.getDeviceManage().deviceList().get(0).getDevice().getDeviceId());
        assertTrue(sdk.getDeviceManage().isDeviceInfo(LOCK_ID));
        // Another key can't decrypt the cache, so init fails with 400 and leaves the SDK
        // uninitialised.
        assertEquals(400, initSdk("another-key").getCode());
        assertFalse(sdk.isInit());
        // Empty text and cut-off JSON are each encrypted under the right key and stored as the
        // cache; both still fail init with 400.
        for (String list : Arrays.asList("", "[{")) {
            // The encrypted list lives under witsystem-device-key in the same preferences file
            // that AppJobsTest checks after uninit.
            app.getSharedPreferences("witsystem-device-info-list-cache", Context.MODE_PRIVATE).edit()
                    .putString("witsystem-device-key", AesUtil.encrypt("aes-key", list)).commit();
            assertEquals(400, initSdk().getCode());
            assertFalse(sdk.isInit());
        }
    }

    /** The error of a scan that fails, which then finds nothing. */
    private Error scanError() {
        // One-slot arrays let the anonymous scan callback record the error and whether anything
        // was found.
        Error[] error = new Error[1];
        boolean[] found = new boolean[1];
        sdk.getAddBleDevice().scan(new AddBleScanCall() {
            @Override
            public void scanResult(String name, int rssi, byte[] record) {
                found[0] = true;
            }

            @Override
            public void fail(Error e) {
                error[0] = e;
            }
        });
        until(() -> error[0] != null);
        // After the failure, another 300 ms of looper time lets a late result arrive, so
        // assertFalse catches a scan that fails yet still reports a lock.
        idle(Duration.ofMillis(300));
        assertFalse(found[0]);
        return error[0];
    }

    @Test
    public void bluetoothStateAndPermissionsGateScansAndConnections() {
        assertNull(initSdk());
        // Each gate is switched off alone and restored before the next, so each code belongs to
        // one condition: adapter off gives 1001 for scan and add, no BLE feature 1004, scan
        // permission denied 1006, GPS provider off 1008, and fine location denied 1007 for add.
        shadowOf(BleManager.getInstance().bluetoothAdapter).setEnabled(false);
        assertEquals(1001, scanError().getCode());
        assertEquals(1001, fail((BleDeviceCall<DeviceUser> call) -> sdk.getAddBleDevice().add(LOCK_ID, call)).getCode());
        shadowOf(BleManager.getInstance().bluetoothAdapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1004, scanError().getCode());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(1006, scanError().getCode());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BleManager.getInstance().locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(1008, scanError().getCode());
        shadowOf(BleManager.getInstance().locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1007, fail((BleDeviceCall<DeviceUser> call) -> sdk.getAddBleDevice().add(LOCK_ID, call)).getCode());
        // lock.owned stays false after the refused adds.
        assertFalse(lock.owned);
    }

    @Test
    public void onlyAnAdminCommandsTheLockButAnyUserOpensIt() {
        addAndConnect();
        sdk.getBleDevice().disconnect();
        JsonObject user = cloud.locks.get(LOCK_ID);
        // The cloud record becomes a plain user with a window from a minute ago to an hour ahead,
        // in seconds; refreshDevice fetches it and returns code 0.
        user.addProperty("authType", "User");
        user.addProperty("startDate", System.currentTimeMillis() / 1000 - 60);
        user.addProperty("endDate", System.currentTimeMillis() / 1000 + 3600);
        assertEquals(0, sdk.getDeviceManage().refreshDevice(LOCK_ID).getCode());
        succeed((BleDeviceCall<Integer> call) -> sdk.getBleDevice().connect(LOCK_ID, false, call));
        // As a plain user, reading status fails with 1028 and reset with 1034, yet unlock still
        // succeeds and returns the battery, 87.
        assertEquals(1028, fail((BleDeviceCall<DeviceStatusInfo> call) -> sdk.getBleDevice().readDeviceStatus(call)).getCode());
        assertEquals(1034, fail((BleDeviceCall<Boolean> call) -> sdk.getBleDevice().deleteAndInitDevice(call)).getCode());
        assertEquals(Integer.valueOf(87), succeed((BleDeviceCall<Integer> call) -> sdk.getBleDevice().unlock(call)));
        sdk.getBleDevice().disconnect();
        // Once endDate lies in the past and the record is refreshed, connect itself is refused
        // with 1024.
        user.addProperty("endDate", System.currentTimeMillis() / 1000 - 10);
        sdk.getDeviceManage().refreshDevice(LOCK_ID);
        assertEquals(1024, fail((BleDeviceCall<Integer> call) -> sdk.getBleDevice().connect(LOCK_ID, false, call)).getCode());
    }

    @Test
    public void passwordsAreSixToTwelveDigits() {
        addAndConnect();
        // Empty, five digits, thirteen digits and letters mixed in each fail with 1030, and no
        // credential ends up on the lock.
        for (String password : Arrays.asList("", "12345", "1234567890123", "12ab56")) {
            assertEquals(1030, fail((BleDeviceCall<String> call) -> sdk.getBleDevice().addAdminPassword(password, call)).getCode());
        }
        assertTrue(lock.credentials.isEmpty());
    }

    @Test
    public void aWrongKeyIsRefusedAtConnectAndRecorded() {
        addAndConnect();
        sdk.getBleDevice().disconnect();
        // Replacing the lock's key makes the connect with true fail with code 1; the lock still
        // counts one opening and the cloud gets a record whose results is Fail.
        lock.key = new byte[16];
        Error error = fail((BleDeviceCall<Integer> call) -> sdk.getBleDevice().connect(LOCK_ID, true, call));
        assertEquals(1, error.getCode());
        assertEquals(1, lock.opened);
        // The record is uploaded after the failure is reported, so it is awaited.
        until(() -> cloud.openings.containsKey(LOCK_ID));
        assertEquals("Fail", cloud.openings.get(LOCK_ID).get(0).get("results").getAsString());
    }

    @Test
    public void aFirmwarePartWithAWrongCrcFailsTheUpgrade() {
        addAndConnect();
        FirmwareUpdate update = succeed((BleDeviceCall<FirmwareUpdate> call) -> sdk.getBleDevice().checkFirmwareUpdates(call));
        // With loseChunk set, the upgrade fails with 21 and the cloud's version for the lock stays
        // 0102.
        lock.loseChunk = true;
        assertEquals(21, fail((BleDeviceCall<String> call) -> sdk.getBleDevice().upgradeFirmware(update, call)).getCode());
        assertEquals("0102", cloud.locks.get(LOCK_ID).getAsJsonObject("device").get("version").getAsString());
    }

    @Test
    public void aFreezeTheCloudRefusesIsRolledBackOnTheLock() {
        addAndConnect();
        succeed((BleDeviceCall<String> call) -> sdk.getBleDevice().addAdminPassword("123456", call));
        // Emptying the cloud's expanded info for the lock makes the freeze fail with 2004; the
        // lock then hears 6/5, and its 6/123456 credential reads false.
        cloud.expandInfo.get(LOCK_ID).clear();
        assertEquals(2004, fail((BleDeviceCall<String> call) -> sdk.getBleDevice().freezePassword("123456", call)).getCode());
        until(() -> lock.heard.contains("6/5"));
        assertFalse(lock.credentials.get("6/123456"));
    }

    @Test
    public void aReplyWithoutAResultFailsTheCommand() {
        addAndConnect();
        // The lock answers a cancel with nothing, so the only reply is this one in the request
        // form, which carries no result.
        Outcome<Packet> outcome = new Outcome<>();
        ((BleDeviceImpl) sdk.getBleDevice()).sendCommand(PacketParser.create("01", 8, 3), outcome);
        // The reply is fed to onCharacteristicChanged by hand, as if the lock had notified it.
        BluetoothGatt gatt = BleManager.getInstance().gatt;
        BluetoothGattCharacteristic notify = gatt.getService(DoorLock.SERIAL_SERVICE).getCharacteristic(DoorLock.NOTIFY);
        notify.setValue(PacketParser.create("01", 8, 3).toBytes());
        BleManager.getInstance().onCharacteristicChanged(gatt, notify);
        until(() -> outcome.done);
        // A reply in the request form has no result, and the command fails with 255.
        assertEquals(255, outcome.error.getCode());
    }

    @Test
    public void withoutALinkEachCommandFails() {
        assertNull(initSdk());
        // The raw BleDeviceCall casts let one list hold commands whose results differ in type;
        // with the SDK initialised but no link, each fails with 1027.
        for (Consumer<BleDeviceCall<Object>> command : Arrays.<Consumer<BleDeviceCall<Object>>>asList(
                call -> sdk.getBleDevice().unlock((BleDeviceCall) call),
                call -> sdk.getBleDevice().addAdminPassword("123456", (BleDeviceCall) call),
                call -> sdk.getBleDevice().addAdminCard((BleDeviceCall) call),
                call -> sdk.getBleDevice().addAdminMark((BleDeviceCall) call),
                call -> sdk.getBleDevice().addAdminFace((BleDeviceCall) call),
                call -> sdk.getBleDevice().readDeviceStatus((BleDeviceCall) call),
                call -> sdk.getBleDevice().updateDeviceTime((BleDeviceCall) call),
                call -> sdk.getBleDevice().readDeviceRecord((BleDeviceCall) call),
                call -> sdk.getBleDevice().checkFirmwareUpdates((BleDeviceCall) call))) {
            assertEquals(1027, fail(command).getCode());
        }
        // Without a link, reset fails with 1034 and a connect to an empty id with 1021, and the
        // device manager has no info, hardware or functions for the lock.
        assertEquals(1034, fail((BleDeviceCall<Boolean> call) -> sdk.getBleDevice().deleteAndInitDevice(call)).getCode());
        assertEquals(1021, fail((BleDeviceCall<Integer> call) -> sdk.getBleDevice().connect("", false, call)).getCode());
        assertNull(sdk.getDeviceManage().getDeviceInfo(LOCK_ID));
        assertTrue(sdk.getDeviceManage().supportedHardwareList(LOCK_ID).isEmpty());
        assertNull(sdk.getDeviceManage().deviceFunctionInfo(LOCK_ID));
    }

    @Test
    public void aLockWithAnOwnerOrOfAnUnknownTypeIsNotAdded() {
        assertNull(initSdk());
        // An owned lock fails the add with 6; a lock whose id starts XLOCK fails with 2010, and
        // neither add leaves a lock on the cloud.
        lock.owned = true;
        assertEquals(6, fail((BleDeviceCall<DeviceUser> call) -> sdk.getAddBleDevice().add(LOCK_ID, call)).getCode());
        lockstandin.DoorLock stranger = lockstandin.DoorLock.place("XLOCK0A0B0C0D0E0F");
        assertEquals(2010, fail((BleDeviceCall<DeviceUser> call) -> sdk.getAddBleDevice().add(stranger.deviceId, call)).getCode());
        assertTrue(cloud.locks.isEmpty());
    }
}
