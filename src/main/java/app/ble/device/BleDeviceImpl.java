/*
 * Implements the lock's BLE operations on top of the shared BleSerialPort singleton. Most requests
 * are built as a Packet, checked against DeviceManager for connection, hardware and admin rights,
 * and written to the port. The answer comes back through a reply handler registered in the port's
 * replyCalls list, which matches the reply by sub-code. Replies and the server calls that follow
 * them run on a three-thread executor. deviceAddress is set by connect and cleared by disconnect,
 * and it marks whether a device is connected. Firmware upgrades download every part, adjust the
 * MTU, then stream chunks guarded by latches, while firmwareActive lets stopUpgradeFirmware abort
 * between steps.
 */
package app.ble.device;

import SDK.api.BleDevice;
import SDK.api.callBack.BleDeviceCall;
import SDK.api.callBack.BleDeviceScanCall;
import SDK.api.parameter.CommandRepeatArray;
import SDK.api.parameter.DeviceRecord;
import SDK.api.parameter.DeviceStatusInfo;
import SDK.api.parameter.FaceActionList;
import SDK.api.parameter.FirmwareUpdate;
import SDK.api.parameter.Hardware;
import SDK.api.parameter.LockExpandInfoType;
import SDK.api.parameter.UserAuthType;
import SDK.ble.call.ConnectStatusCall;
import SDK.ble.call.SerialPortReplyCall;
import SDK.ble.entity.ConnectStatus;
import SDK.ble.entity.WriteMode;
import SDK.device.command.CmdRecipientList;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.net.NetResponse;

import android.util.Log;

import app.api.ApiClient;
import app.ble.BleManager;
import app.ble.frame.Packet;
import app.ble.frame.PacketParser;
import callback.ErrorCallback;
import device.DeviceManager;
import errors.CommonErrors;
import errors.DeviceErrorCodes;
import app.record.RecordUploader;
import serialport.BleSerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static errors.BluetoothErrors.featureUnsupported;
import static errors.BluetoothErrors.highSpeedUpgradeUnsupported;
import static errors.BluetoothErrors.highestAdminPermissionsRequired;
import static errors.BluetoothErrors.insufficientPermissions;
import static errors.BluetoothErrors.latestFirmware;
import static errors.BluetoothErrors.noDevicePermission;
import static errors.BluetoothErrors.passwordLengthInvalid;
import static errors.BluetoothErrors.serialDisconnected;
import static errors.BluetoothErrors.serialNotConnected;
import static errors.BluetoothErrors.writeFailed;

/**
 * connect registers this object as a SerialPortReplyCall, but its own valueChange only logs. Real
 * replies go to the per-request handlers created in sendCommand, sendMarkCommand and
 * sendFaceCommand.
 */
public final class BleDeviceImpl implements BleDevice, SerialPortReplyCall {
    /**
     * Address of the connected lock, or null when none. Almost every command fails with
     * serialNotConnected while it is null, and it is also the key for DeviceManager lookups and
     * server requests.
     */
    public String deviceAddress;
    /**
     * stopUpgradeFirmware clears this and startUpgrade sets it again. The download loop,
     * scheduleTransfer and transferFirmware poll it between steps, so a stop takes effect at the
     * next check rather than at once.
     */
    public boolean firmwareActive = true;
    /**
     * Handler of the most recent sendCommand. A later sendCommand overwrites it, so only that
     * handler can be removed by sendCancelCommand; earlier ones stay in replyCalls until their
     * reply arrives or disconnect clears the list.
     */
    public SerialPortReplyCall pendingReply;
    /**
     * Disconnect watcher that scheduleTransfer installs for an upgrade. stopUpgradeFirmware and
     * disconnect unregister it and reset this field to null.
     */
    public ConnectStatusCall connectStatusListener;
    /**
     * transferFirmware occupies one thread while it waits on its latches, and sendCommand delivers
     * replies on another thread of this pool, as do the server follow-ups.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Enrolment handler from sendMarkCommand, kept so cancelAddMark can unregister it before
     * sending the cancel packet.
     */
    public SerialPortReplyCall pendingMarkReply;
    /**
     * Plays the same role for sendFaceCommand and cancelAddFace.
     */
    public SerialPortReplyCall pendingFaceReply;

    @Override
    public final void upgradeFirmware(WriteMode writeMode, FirmwareUpdate firmwareUpdate, BleDeviceCall<String> bleDeviceCall) {
        // Runs on the executor because startUpgrade downloads every firmware part over the network
        // before anything is written to the lock.
        executor.execute(() -> startUpgrade(bleDeviceCall, firmwareUpdate, writeMode));
    }

    @Override
    public final void upgradeFirmware(FirmwareUpdate firmwareUpdate, BleDeviceCall<String> bleDeviceCall) {
        // Medium speed is the default. startUpgrade accepts HIGH_SPEED only when the write
        // characteristic supports notify.
        upgradeFirmware(WriteMode.MEDIUM_SPEED, firmwareUpdate, bleDeviceCall);
    }

    @Override
    public final void checkFirmwareUpdates(BleDeviceCall<FirmwareUpdate> bleDeviceCall) {
        // Uses the connected address, so this overload fails with serialNotConnected when nothing
        // is connected; the other overload accepts any device id.
        String address = deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            checkFirmwareUpdates(address, bleDeviceCall);
        }
    }

    @Override
    public final void checkFirmwareUpdates(String deviceId, BleDeviceCall<FirmwareUpdate> bleDeviceCall) {
        // The query does blocking network I/O, so it runs on the executor and the callback is
        // invoked from that thread.
        executor.execute(() -> queryFirmwareUpdate(deviceId, bleDeviceCall));
    }

    @Override
    public final void stopUpgradeFirmware() {
        // Unregistering the disconnect watcher first means a later disconnect no longer reports
        // serialDisconnected for this upgrade. Clearing firmwareActive is what the transfer loops
        // check.
        cancelConnectChange(connectStatusListener);
        connectStatusListener = null;
        firmwareActive = false;
    }

    @Override
    public final void connect(String address, boolean uploadRecord, BleDeviceCall<Integer> bleDeviceCall) {
        // The connection goes through the process-wide serial port. ConnectCall posts a record
        // when uploadRecord is true and then forwards the outcome.
        BleSerialPort instance = BleSerialPort.SingletonHolder.instance;
        instance.connectAuthorized(address, uploadRecord, new ConnectCall(uploadRecord, address, bleDeviceCall));
        // Set once connectAuthorized returns, and this is the field the command methods test. The
        // line below adds this object's logging valueChange to the reply listeners.
        deviceAddress = address;
        instance.replyCalls.add(this);
    }

    @Override
    public final boolean connectChange(ConnectStatusCall call) {
        // Listeners go into the BleManager's list, which every caller shares. A null listener is
        // refused with false and nothing is added.
        BleManager bleManager = BleSerialPort.SingletonHolder.instance.bleClient;
        boolean result;

        if (call == null) {
            result = false;
        } else {
            result = bleManager.connectStatusListeners.add(call);
        }

        return result;
    }

    @Override
    public final boolean cancelConnectChange() {
        BleSerialPort instance = BleSerialPort.SingletonHolder.instance;
        // Removes every listener, including ones registered by other code and the upgrade watcher,
        // and always reports true.
        instance.bleClient.connectStatusListeners.clear();
        return true;
    }

    @Override
    public final boolean cancelConnectChange(ConnectStatusCall status) {
        BleManager bleManager = BleSerialPort.SingletonHolder.instance.bleClient;
        boolean result;

        if (status == null) {
            result = false;
        } else {
            // Returns what the list removal reports, so the result is false when the listener was
            // never registered. A null listener returns false without touching the list.
            result = bleManager.connectStatusListeners.remove(status);
        }

        return result;
    }

    @Override
    public final void disconnect() {
        // Clearing deviceAddress first makes every command method fail with serialNotConnected
        // from here on. The pending enrolment and command handles are dropped along with it.
        deviceAddress = null;
        pendingMarkReply = null;
        pendingFaceReply = null;
        pendingReply = null;
        BleSerialPort instance = BleSerialPort.SingletonHolder.instance;
        ConnectStatusCall statusCall = instance.connectStatusCall;
        // The port's own status listener is unregistered only if one was installed, and its field
        // is then reset.
        if (statusCall != null) {
            instance.bleClient.connectStatusListeners.remove(statusCall);
            instance.connectStatusCall = null;
        }
        // Scanning stops, the BLE link closes and the write characteristic is forgotten, which
        // also makes a HIGH_SPEED upgrade fail its notify check in startUpgrade.
        instance.bleClient.stopScan();
        instance.bleClient.disconnect();
        instance.writeCharacteristic = null;
        // Passing null to Handler.removeCallbacksAndMessages drops every pending callback and
        // message on the main handler. Clearing replyCalls discards all reply handlers, including
        // this object and any unanswered command handlers.
        instance.mainHandler.removeCallbacksAndMessages(null);
        instance.replyCalls.clear();
        // Marks the port unauthenticated and removes any upgrade watcher that scheduleTransfer
        // registered.
        instance.authenticated = false;
        cancelConnectChange(connectStatusListener);
        connectStatusListener = null;
    }

    @Override
    public final void scanConnect(BleDeviceScanCall bleDeviceScanCall) {
        // Results reach the caller through ScanCallAdapter, which forwards each address and RSSI
        // unchanged.
        BleSerialPort.SingletonHolder.instance.startScan(new ScanCallAdapter(bleDeviceScanCall));
    }

    @Override
    public final void stopScan() {
        BleSerialPort.SingletonHolder.instance.bleClient.stopScan();
    }

    @Override
    public final boolean isConnect() {
        return BleSerialPort.SingletonHolder.instance.bleClient.isConnected();
    }

    @Override
    public final void unlock(BleDeviceCall<Integer> bleDeviceCall) {
        // Both values are whole seconds. The offset is the default zone's UTC offset at this
        // instant, for example 28800 for UTC+8, and it is added to produce the local-time value.
        long now = System.currentTimeMillis() / 1000L;
        int offsetSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // Long.toHexString writes lowercase hex with no leading zeros. The payload is 00, then the
        // UTC seconds, then the local seconds.
        String current = Long.toHexString(now);
        String offset = Long.toHexString(now + offsetSeconds);
        // Sub-code 0x08 is the one command that sendCommand lets through without admin rights.
        Packet request = PacketParser.create("00" + current + offset, 0x0B, 0x08);
        sendCommand(request, new BleDeviceCall() {
            @Override
            public final void success(Object o) {
                Packet packet = (Packet) o;
                Log.i("BleDevice", "success");
                // The record carries the reply's first payload byte when there is one, otherwise
                // null. The caller receives the same byte, or 1 when the payload is empty or
                // missing.
                RecordUploader.postSuccessRecordAsync(deviceAddress, (packet.payload != null && packet.payload.length != 0) ? packet.payload[0] : null, System.currentTimeMillis() / 1000L);
                bleDeviceCall.success((packet.payload != null && packet.payload.length != 0) ? packet.payload[0] : 1);
            }

            @Override
            public final void fail(Error error) {
                // A failure record is posted only while a device address is known; the error is
                // forwarded either way.
                if (deviceAddress != null) {
                    RecordUploader.postFailRecordAsync(deviceAddress, System.currentTimeMillis() / 1000L, error.getCode(), error.getError());
                }
                bleDeviceCall.fail(error);
            }
        });
    }

    @Override
    public final void updateDeviceTime(BleDeviceCall<Boolean> bleDeviceCall) {
        long now = System.currentTimeMillis() / 1000L;
        int offsetSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // %08X pads each value to at least eight uppercase hex digits, so the payload is the UTC
        // seconds followed by the local-time seconds.
        String currentHex = String.format("%08X", now);
        String offsetHex = String.format("%08X", now + offsetSeconds);
        Packet request = PacketParser.create(currentHex + offsetHex, CmdRecipientList.Data.getCode(), 0x09);
        // TimeSyncCall discards the reply packet and reports true.
        sendCommand(request, new TimeSyncCall(bleDeviceCall));
    }

    /**
     * Requests one page of records. RecordReadCall appends the page to list and calls this method
     * again with the same list while the lock still reports records left, so list accumulates
     * across calls.
     */
    public final void readRecords(int pageSize, List<DeviceRecord> list, BleDeviceCall<List<DeviceRecord>> bleDeviceCall) {
        // The count is sent as a single byte, so it is capped at 255; for example, a pageSize of
        // 300 sends 255.
        Integer[] limit = new Integer[]{Math.min(pageSize, 255)};
        Packet request = new Packet();
        request.group = 3;
        request.code = CmdRecipientList.Record.getCode();
        request.subCode = 0x0C;
        request.payload = limit;
        sendCommand(request, new RecordReadCall(pageSize, bleDeviceCall, this, list));
    }

    @Override
    public final void readDeviceRecord(BleDeviceCall<List<DeviceRecord>> bleDeviceCall) {
        BleSerialPort instance = BleSerialPort.SingletonHolder.instance;
        // Each record takes 8 bytes and a notification carries the MTU minus 3 bytes, so the page
        // size is (MTU - 3) / 8. At the default MTU of 23 that would be only 2 records.
        int mtu = instance.bleClient.getMtu();
        // 23 is the default MTU: negotiate a larger one before reading
        if (mtu == 23) {
            ErrorCallback<Integer> errorCallback = new ErrorCallback<Integer>() {
                @Override
                public final void onSuccess(Integer newMtu) {
                    // For example, a negotiated MTU of 247 gives (247 - 3) / 8 = 30 records per
                    // page.
                    int recordsPerPacket = (newMtu - 3) / 8;
                    readRecords(recordsPerPacket, new ArrayList<>(), bleDeviceCall);
                }

                @Override
                public final void onError(Error err) {
                    bleDeviceCall.fail(err);
                }
            };
            // The read starts only inside the MTU callback, and a negotiation failure is passed
            // straight to the caller.
            instance.bleClient.requestMtu(errorCallback);
        } else {
            // Any MTU other than 23 is used as it is; an MTU of 100 gives 97 / 8 = 12 records per
            // page.
            int payloadSize = mtu - 3;
            int recordsPerPacket = payloadSize / 8;
            readRecords(recordsPerPacket, new ArrayList<>(), bleDeviceCall);
        }
    }

    @Override
    public final void readDeviceStatus(BleDeviceCall<DeviceStatusInfo> bleDeviceCall) {
        Packet request = new Packet();
        request.group = 3;
        request.code = CmdRecipientList.Data.getCode();
        request.subCode = 0x0A;
        sendCommand(request, new BleDeviceCall() {
            @Override
            public final void success(Object o) {
                Packet packet = (Packet) o;
                // The reply payload is decoded into the status object, and its hex form is
                // compared with the status code that DeviceManager has cached.
                DeviceStatusInfo statusInfo = DeviceStatusInfo.codeToDeviceStatusInfo(packet.payload);
                String statusCode = packet.payloadHex();
                DeviceUser user = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(deviceAddress);
                // The server is told only when no status is cached or the lock's status differs
                // from the cached one. The response is not checked, and refreshDevice is then
                // called for the address.
                if (user.getDevice().getStatusCode() == null || !user.getDevice().getStatusCode().equals(statusCode)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceAddress);

                    params.put("volume", statusInfo.getVolume());

                    if (statusCode != null) {
                        params.put("statusCode", statusCode);
                    }

                    ApiClient.request("/api/v2/device/slock/update/status", false, ApiClient.gson.toJson(params));
                    DeviceManager.DeviceManagerHolder.instance.refreshDevice(deviceAddress);
                }
                // Success is reported with the decoded status whether or not an update was sent.
                bleDeviceCall.success(statusInfo);
            }

            @Override
            public final void fail(Error error) {
                bleDeviceCall.fail(error);
            }
        });
    }

    @Override
    public final void updateDeviceStatus(DeviceStatusInfo deviceStatusInfo, BleDeviceCall<DeviceStatusInfo> bleDeviceCall) {
        // The new status is written under sub-code 0x0B as its hex encoding.
        Packet request = PacketParser.create(deviceStatusInfo.toHexString(), CmdRecipientList.Data.getCode(), 0x0B);
        sendCommand(request, new BleDeviceCall() {
            @Override
            public final void success(Object o) {
                // After the lock accepts, the sent value, not the reply payload, is compared with
                // the cached code and pushed to the server the same way readDeviceStatus does.
                String statusCode = deviceStatusInfo.toHexString();
                DeviceUser user = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(deviceAddress);
                if (user.getDevice().getStatusCode() == null || !user.getDevice().getStatusCode().equals(statusCode)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceAddress);

                    params.put("volume", deviceStatusInfo.getVolume());

                    if (statusCode != null) {
                        params.put("statusCode", statusCode);
                    }

                    ApiClient.request("/api/v2/device/slock/update/status", false, ApiClient.gson.toJson(params));
                    DeviceManager.DeviceManagerHolder.instance.refreshDevice(deviceAddress);
                }
                bleDeviceCall.success(deviceStatusInfo);
            }

            @Override
            public final void fail(Error error) {
                bleDeviceCall.fail(error);
            }
        });
    }

    @Override
    public final void deleteAndInitDevice(BleDeviceCall<Boolean> bleDeviceCall) {
        DeviceUser deviceUser = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(deviceAddress);
        // Only an Admin whose grade is 0 may run this. Anyone else, or an unknown device, fails
        // with highestAdminPermissionsRequired before anything is sent.
        if (deviceUser != null && UserAuthType.Admin.name().equals(deviceUser.getAuthType()) && deviceUser.getGrade() == 0) {
            Packet request = new Packet();
            request.group = 3;
            request.code = CmdRecipientList.Data.getCode();
            // The lock must accept sub-code 15 before the server deletion runs. The deletion runs
            // on the executor because it is a blocking request.
            request.subCode = 15;
            sendCommand(request, new BleDeviceCall() {
                @Override
                public final void success(Object o) {
                    executor.execute(() -> deleteDevice(bleDeviceCall));
                }

                private void deleteDevice(BleDeviceCall bleDeviceCall) {
                    String address = deviceAddress;
                    // The device id is placed directly into the JSON body.
                    NetResponse response = ApiClient.request("/api/v2/device/delete", false, "{\"deviceId\":\"" + address + "\"}");
                    Error error = new Error(response.getCode(), response.getError());
                    // On server success the device is refreshed and disconnect tears the link down
                    // before the caller sees true. On failure the lock has already accepted the
                    // command, but the caller gets the server error.
                    if (error.getCode() == CommonErrors.success.stateCode) {
                        DeviceManager.DeviceManagerHolder.instance.refreshDevice(deviceAddress);
                        BleDeviceImpl.this.disconnect();
                        bleDeviceCall.success(true);
                    } else {
                        bleDeviceCall.fail(error);
                    }
                }

                @Override
                public final void fail(Error error) {
                    bleDeviceCall.fail(error);
                }
            });
        } else {
            bleDeviceCall.fail(highestAdminPermissionsRequired);
        }
    }

    @Override
    public final void addAdminPassword(String password, BleDeviceCall<String> bleDeviceCall) {
        addAdminPassword(null, password, bleDeviceCall);
    }

    @Override
    public final void addAdminPassword(String passwordId, String password, BleDeviceCall<String> bleDeviceCall) {
        // pad the password to 12 digits with F
        int needAppend = 12 - password.length();
        // For example, 123456 gets six F's and becomes 123456FFFFFF. A password of 12 or more
        // characters gets none, and a null password throws on length() before sendPasswordCommand
        // can validate it.
        StringBuilder builder = new StringBuilder(password);
        for (int i = 0; i < needAppend; i++) {
            builder.append("F");
        }
        // An Admin password has no begin, end or cycle values, so a fixed run of eighteen F's sits
        // between the auth byte and the padded password.
        Packet request = PacketParser.create(String.format("%02X", UserAuthType.Admin.getAuth()) + "FFFFFFFFFFFFFFFFFF" + builder, CmdRecipientList.Keyboard.getCode(), 1);
        // The checks for keyboard support and for 6 to 12 digits happen inside
        // sendPasswordCommand, after the packet is already built.
        sendPasswordCommand(UserAuthType.Admin, null, null, request, passwordId, password, bleDeviceCall);
    }

    @Override
    public final void addSecurePassword(String password, BleDeviceCall<String> bleDeviceCall) {
        addSecurePassword(null, password, bleDeviceCall);
    }

    @Override
    public final void addSecurePassword(String passwordId, String password, BleDeviceCall<String> bleDeviceCall) {
        // Uses the same padding as addAdminPassword; only the auth byte differs.
        int needAppend = 12 - password.length();
        StringBuilder builder = new StringBuilder(password);
        for (int i = 0; i < needAppend; i++) {
            builder.append("F");
        }
        Packet request = PacketParser.create(String.format("%02X", UserAuthType.Secure.getAuth()) + "FFFFFFFFFFFFFFFFFF" + builder, CmdRecipientList.Keyboard.getCode(), 1);
        sendPasswordCommand(UserAuthType.Secure, null, null, request, passwordId, password, bleDeviceCall);
    }

    @Override
    public final void addDisposablePassword(String password, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        addDisposablePassword(null, password, begin, end, bleDeviceCall);
    }

    @Override
    public final void addDisposablePassword(String passwordId, String password, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        int needAppend = 12 - password.length();
        StringBuilder builder = new StringBuilder(password);
        for (int i = 0; i < needAppend; i++) {
            builder.append("F");
        }
        // begin and end are written with %04X, which pads to at least four hex digits and grows
        // wider for larger values. They are followed by FF and the padded password.
        Packet request = PacketParser.create(String.format("%02X", UserAuthType.Disposable.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + "FF" + builder, CmdRecipientList.Keyboard.getCode(), 1);
        // begin and end are also passed on, so PasswordModifyCall receives the validity window.
        sendPasswordCommand(UserAuthType.Disposable, begin, end, request, passwordId, password, bleDeviceCall);
    }

    @Override
    public final void addCyclePassword(String password, long begin, long end, CommandRepeatArray cycle, BleDeviceCall<String> bleDeviceCall) {
        addCyclePassword(null, password, begin, end, cycle, bleDeviceCall);
    }

    @Override
    public final void addCyclePassword(String passwordId, String password, long begin, long end, CommandRepeatArray cycle, BleDeviceCall<String> bleDeviceCall) {
        int needAppend = 12 - password.length();
        StringBuilder builder = new StringBuilder(password);
        for (int i = 0; i < needAppend; i++) {
            builder.append("F");
        }
        // The cycle plan's toInt value fills the byte that disposable and user passwords set to
        // FF.
        Packet request = PacketParser.create(String.format("%02X", UserAuthType.Cycle.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + String.format("%02X", cycle.toInt()) + builder, CmdRecipientList.Keyboard.getCode(), 1);
        sendPasswordCommand(UserAuthType.Cycle, begin, end, request, passwordId, password, bleDeviceCall);
    }

    @Override
    public final void addUserPassword(String password, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        addUserPassword(null, password, begin, end, bleDeviceCall);
    }

    @Override
    public final void addUserPassword(String passwordId, String password, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        int needAppend = 12 - password.length();
        StringBuilder builder = new StringBuilder(password);
        for (int i = 0; i < needAppend; i++) {
            builder.append("F");
        }
        // Same layout as a disposable password, differing only in the auth byte.
        Packet request = PacketParser.create(String.format("%02X", UserAuthType.User.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + "FF" + builder, CmdRecipientList.Keyboard.getCode(), 1);
        sendPasswordCommand(UserAuthType.User, begin, end, request, passwordId, password, bleDeviceCall);
    }

    @Override
    public final void deletePassword(String password, BleDeviceCall<String> bleDeviceCall) {
        String address = deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
            return;
        }
        DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
        if (!instance.isSupportedHardware(address, Hardware.keyboard)) {
            bleDeviceCall.fail(featureUnsupported);
            return;
        }
        // The password itself is the payload under sub-code 6, and PasswordCheckCall receives the
        // credential type and value for the follow-up.
        Packet request = PacketParser.create(password, CmdRecipientList.Keyboard.getCode(), 6);
        sendCommand(request, new PasswordCheckCall(this, LockExpandInfoType.Password, password, bleDeviceCall));
    }

    @Override
    public final void freezePassword(String password, BleDeviceCall<String> bleDeviceCall) {
        String address = deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
            return;
        }
        DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
        if (!instance.isSupportedHardware(address, Hardware.keyboard)) {
            bleDeviceCall.fail(featureUnsupported);
            return;
        }
        // setExpandFrozen sends the freeze sub-code and reports the change to the server. If the
        // server refuses, it sends the opposite command to the lock.
        setExpandFrozen(CmdRecipientList.Keyboard, LockExpandInfoType.Password, password, true, bleDeviceCall);
    }

    @Override
    public final void unfreezePassword(String password, BleDeviceCall<String> bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
            return;
        }
        DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
        if (!instance.isSupportedHardware(deviceAddr, Hardware.keyboard)) {
            bleDeviceCall.fail(featureUnsupported);
            return;
        }
        // Same checks as freezePassword; false selects the unfreeze sub-code.
        setExpandFrozen(CmdRecipientList.Keyboard, LockExpandInfoType.Password, password, false, bleDeviceCall);
    }

    @Override
    public final void addAdminCard(BleDeviceCall<String> bleDeviceCall) {
        addAdminCard(null, bleDeviceCall);
    }

    @Override
    public final void addAdminCard(String cardCode, BleDeviceCall<String> bleDeviceCall) {
        // Card enrolment sends the auth byte followed by F's and 00. No card code goes to the
        // lock; cardCode is only handed to CardModifyCall.
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.Admin.getAuth()) + "FFFFFFFFFFFFFFFF00", CmdRecipientList.Card.getCode(), 1);
        this.sendCardCommand(UserAuthType.Admin, null, null, packet, cardCode, bleDeviceCall);
    }

    @Override
    public final void addSecureCard(BleDeviceCall<String> bleDeviceCall) {
        addSecureCard(null, bleDeviceCall);
    }

    @Override
    public final void addSecureCard(String cardCode, BleDeviceCall<String> bleDeviceCall) {
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.Secure.getAuth()) + "FFFFFFFFFFFFFFFF00", CmdRecipientList.Card.getCode(), 1);
        this.sendCardCommand(UserAuthType.Secure, null, null, packet, cardCode, bleDeviceCall);
    }

    @Override
    public final void addCycleCard(long begin, long end, CommandRepeatArray cyclePlanArray, BleDeviceCall<String> bleDeviceCall) {
        addCycleCard(null, begin, end, cyclePlanArray, bleDeviceCall);
    }

    @Override
    public final void addCycleCard(String cardCode, long begin, long end, CommandRepeatArray cyclePlanArray, BleDeviceCall<String> bleDeviceCall) {
        // Cycle cards carry begin, end and the cycle byte, while user cards put 00 in that last
        // byte.
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.Cycle.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + String.format("%02X", cyclePlanArray.toInt()), CmdRecipientList.Card.getCode(), 1);
        this.sendCardCommand(UserAuthType.Cycle, begin, end, packet, cardCode, bleDeviceCall);
    }

    @Override
    public final void addUserCard(long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        addUserCard(null, begin, end, bleDeviceCall);
    }

    @Override
    public final void addUserCard(String cardCode, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.User.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + "00", CmdRecipientList.Card.getCode(), 1);
        this.sendCardCommand(UserAuthType.User, begin, end, packet, cardCode, bleDeviceCall);
    }

    @Override
    public final void deleteCard(String cardCode, BleDeviceCall<String> bleDeviceCall) {
        String address = deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            if (!instance.isSupportedHardware(address, Hardware.card)) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                // Card deletion sends cardCode itself as the payload under sub-code 6.
                Packet request = PacketParser.create(cardCode, CmdRecipientList.Card.getCode(), 6);
                this.sendCommand(request, new PasswordCheckCall(this, LockExpandInfoType.Card, cardCode, bleDeviceCall));
            }
        }
    }

    @Override
    public final void freezeCard(String cardCode, BleDeviceCall<String> bleDeviceCall) {
        String address = deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            if (!instance.isSupportedHardware(address, Hardware.card)) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                this.setExpandFrozen(CmdRecipientList.Card, LockExpandInfoType.Card, cardCode, true, bleDeviceCall);
            }
        }
    }

    @Override
    public final void unfreezeCard(String cardCode, BleDeviceCall<String> bleDeviceCall) {
        String address = deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            if (!instance.isSupportedHardware(address, Hardware.card)) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                this.setExpandFrozen(CmdRecipientList.Card, LockExpandInfoType.Card, cardCode, false, bleDeviceCall);
            }
        }
    }

    @Override
    public final void addAdminFace(BleDeviceCall<String> bleDeviceCall) {
        addAdminFace(null, bleDeviceCall);
    }

    @Override
    public final void addAdminFace(String faceId, BleDeviceCall<String> bleDeviceCall) {
        // sendFaceCommand checks the face hardware and admin rights before this packet is written.
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.Admin.getAuth()) + "FFFFFFFFFFFFFFFF00", CmdRecipientList.Face.getCode(), 1);
        this.sendFaceCommand(UserAuthType.Admin, null, null, packet, bleDeviceCall);
    }

    @Override
    public final void addCycleFace(long begin, long end, CommandRepeatArray cyclePlanArray, BleDeviceCall<String> bleDeviceCall) {
        addCycleFace(null, begin, end, cyclePlanArray, bleDeviceCall);
    }

    @Override
    public final void addCycleFace(String faceId, long begin, long end, CommandRepeatArray cyclePlanArray, BleDeviceCall<String> bleDeviceCall) {
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.Cycle.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + String.format("%02X", cyclePlanArray.toInt()), CmdRecipientList.Face.getCode(), 1);
        this.sendFaceCommand(UserAuthType.Cycle, begin, end, packet, bleDeviceCall);
    }

    @Override
    public final void addSecureFace(BleDeviceCall<String> bleDeviceCall) {
        addSecureFace(null, bleDeviceCall);
    }

    @Override
    public final void addSecureFace(String faceId, BleDeviceCall<String> bleDeviceCall) {
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.Secure.getAuth()) + "FFFFFFFFFFFFFFFF00", CmdRecipientList.Face.getCode(), 1);
        this.sendFaceCommand(UserAuthType.Secure, null, null, packet, bleDeviceCall);
    }

    @Override
    public final void addUserFace(long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        addUserFace(null, begin, end, bleDeviceCall);
    }

    @Override
    public final void addUserFace(String faceId, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        Packet packet = PacketParser.create(String.format("%02X", UserAuthType.User.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + "00", CmdRecipientList.Face.getCode(), 1);
        this.sendFaceCommand(UserAuthType.User, begin, end, packet, bleDeviceCall);
    }

    @Override
    public final void deleteFace(String faceId, BleDeviceCall<String> bleDeviceCall) {
        String address = this.deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            if (!instance.isSupportedHardware(address, Hardware.face)) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                // Face deletion sends faceId itself as the payload under sub-code 6.
                Packet packet = PacketParser.create(faceId, CmdRecipientList.Face.getCode(), 6);
                this.sendCommand(packet, new PasswordCheckCall(this, LockExpandInfoType.Face, faceId, bleDeviceCall));
            }
        }
    }

    @Override
    public final void freezeFace(String faceId, BleDeviceCall<String> bleDeviceCall) {
        String address = this.deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            if (!instance.isSupportedHardware(address, Hardware.face)) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                this.setExpandFrozen(CmdRecipientList.Face, LockExpandInfoType.Face, faceId, true, bleDeviceCall);
            }
        }
    }

    @Override
    public final void unfreezeFace(String faceId, BleDeviceCall<String> bleDeviceCall) {
        String address = this.deviceAddress;
        if (address == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            if (!instance.isSupportedHardware(address, Hardware.face)) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                this.setExpandFrozen(CmdRecipientList.Face, LockExpandInfoType.Face, faceId, false, bleDeviceCall);
            }
        }
    }

    @Override
    public final void cancelAddCard() {
        // Card enrolment goes through sendCommand, so its handler is the pendingReply that
        // sendCancelCommand removes.
        sendCancelCommand(CmdRecipientList.Card.getCode());
    }

    @Override
    public final void cancelAddFace() {
        // The face enrolment handler is unregistered first, so it no longer receives replies, and
        // then the cancel packet goes out.
        if (pendingFaceReply != null) {
            BleSerialPort.SingletonHolder.instance.removeReplyCall(pendingFaceReply);
            pendingFaceReply = null;
        }
        sendCancelCommand(CmdRecipientList.Face.getCode());
    }

    @Override
    public final void cancelAddMark() {
        // Marks are handled the same way, with their own handler removed before the cancel packet.
        if (pendingMarkReply != null) {
            BleSerialPort.SingletonHolder.instance.removeReplyCall(pendingMarkReply);
            pendingMarkReply = null;
        }
        sendCancelCommand(CmdRecipientList.Mark.getCode());
    }

    @Override
    public final void cancelAddPassword() {
        sendCancelCommand(CmdRecipientList.Keyboard.getCode());
    }

    @Override
    public final void addAdminMark(BleDeviceCall<String> bleDeviceCall) {
        addAdminMark(null, bleDeviceCall);
    }

    @Override
    public final void addAdminMark(String markId, BleDeviceCall<String> bleDeviceCall) {
        // Uses the same layout as cards and faces but goes through sendMarkCommand, which
        // registers its own reply handler.
        Packet markPacket = PacketParser.create(String.format("%02X", UserAuthType.Admin.getAuth()) + "FFFFFFFFFFFFFFFF00", CmdRecipientList.Mark.getCode(), 1);
        sendMarkCommand(UserAuthType.Admin, null, null, markPacket, markId, bleDeviceCall);
    }

    @Override
    public final void addSecureMark(BleDeviceCall<String> bleDeviceCall) {
        addSecureMark(null, bleDeviceCall);
    }

    @Override
    public final void addSecureMark(String markId, BleDeviceCall<String> bleDeviceCall) {
        Packet markPacket = PacketParser.create(String.format("%02X", UserAuthType.Secure.getAuth()) + "FFFFFFFFFFFFFFFF00", CmdRecipientList.Mark.getCode(), 1);
        sendMarkCommand(UserAuthType.Secure, null, null, markPacket, markId, bleDeviceCall);
    }

    @Override
    public final void addCycleMark(long begin, long end, CommandRepeatArray cycle, BleDeviceCall<String> bleDeviceCall) {
        addCycleMark(null, begin, end, cycle, bleDeviceCall);
    }

    @Override
    public final void addCycleMark(String markId, long begin, long end, CommandRepeatArray cycle, BleDeviceCall<String> bleDeviceCall) {
        Packet markPacket = PacketParser.create(String.format("%02X", UserAuthType.Cycle.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + String.format("%02X", cycle.toInt()), CmdRecipientList.Mark.getCode(), 1);
        sendMarkCommand(UserAuthType.Cycle, begin, end, markPacket, markId, bleDeviceCall);
    }

    @Override
    public final void addUserMark(long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        addUserMark(null, begin, end, bleDeviceCall);
    }

    @Override
    public final void addUserMark(String markId, long begin, long end, BleDeviceCall<String> bleDeviceCall) {
        Packet markPacket = PacketParser.create(String.format("%02X", UserAuthType.User.getAuth()) + String.format("%04X", begin) + String.format("%04X", end) + "00", CmdRecipientList.Mark.getCode(), 1);
        sendMarkCommand(UserAuthType.User, begin, end, markPacket, markId, bleDeviceCall);
    }

    @Override
    public final void deleteMark(String markId, BleDeviceCall<String> bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean markSupported = instance.isSupportedHardware(deviceAddr, Hardware.mark);
            if (!markSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                // Mark deletion sends markId itself as the payload under sub-code 6.
                Packet markPacket = PacketParser.create(markId, CmdRecipientList.Mark.getCode(), 6);
                sendCommand(markPacket, new PasswordCheckCall(this, LockExpandInfoType.Mark, markId, bleDeviceCall));
            }
        }
    }

    @Override
    public final void freezeMark(String markId, BleDeviceCall<String> bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean markSupported = instance.isSupportedHardware(deviceAddr, Hardware.mark);
            if (!markSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                setExpandFrozen(CmdRecipientList.Mark, LockExpandInfoType.Mark, markId, true, bleDeviceCall);
            }
        }
    }

    @Override
    public final void unfreezeMark(String markId, BleDeviceCall<String> bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean markSupported = instance.isSupportedHardware(deviceAddr, Hardware.mark);
            if (!markSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                setExpandFrozen(CmdRecipientList.Mark, LockExpandInfoType.Mark, markId, false, bleDeviceCall);
            }
        }
    }

    @Override
    public final void valueChange(String deviceId, byte[] data) {
        // Receives every notification while connect has it registered, but does nothing beyond
        // logging; the per-request handlers consume command replies.
        Log.i("BleDevice", "valueChange");
    }

    /**
     * Shared path for every add-password method. It fails with serialNotConnected,
     * featureUnsupported or passwordLengthInvalid, checked in that order, and otherwise sends the
     * packet with PasswordModifyCall handling the reply.
     */
    public final void sendPasswordCommand(UserAuthType authType, Long begin, Long end, Packet packet, String passwordId, String passwordValue, BleDeviceCall bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean keyboardSupported = instance.isSupportedHardware(deviceAddr, Hardware.keyboard);
            if (!keyboardSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else if (passwordValue.length() < 6 || passwordValue.length() > 12 || !passwordValue.matches("\\d+")) {
                bleDeviceCall.fail(passwordLengthInvalid);
            } else {
                sendCommand(packet, new PasswordModifyCall(bleDeviceCall, authType, this, packet, begin, end, passwordId));
            }
        }
    }

    /**
     * Unlike sendCommand, this adds a MarkReplyCall directly to replyCalls, and the write outcome
     * goes to SerialReplyWaitCall. The admin check is made here because sendCommand is not used.
     */
    public final void sendMarkCommand(UserAuthType authType, Long begin, Long end, Packet packet, String markId, BleDeviceCall bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean markSupported = instance.isSupportedHardware(deviceAddr, Hardware.mark);
            if (!markSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                deviceAddr = deviceAddress;
                String authTypeName = instance.getDeviceInfo(deviceAddr).getAuthType();
                // Only an Admin account may enrol marks; others get insufficientPermissions before
                // anything is written.
                boolean isAdmin = UserAuthType.Admin.name().equals(authTypeName);

                if (!isAdmin) {
                    bleDeviceCall.fail(insufficientPermissions);
                } else {
                    MarkReplyCall markReply = new MarkReplyCall(bleDeviceCall, authType, this, packet, begin, end, markId);
                    // Stored so cancelAddMark can remove it; a second enrolment replaces the
                    // stored reference.
                    pendingMarkReply = markReply;
                    BleSerialPort serialPort = BleSerialPort.SingletonHolder.instance;
                    serialPort.replyCalls.add(markReply);
                    byte[] bytes = packet.toBytes();
                    SerialReplyWaitCall waitCall = new SerialReplyWaitCall(this, bleDeviceCall);
                    serialPort.writeBytes(bytes, waitCall);
                }
            }
        }
    }

    public final void sendCardCommand(UserAuthType authType, Long begin, Long end, Packet packet, String cardId, BleDeviceCall bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean cardSupported = instance.isSupportedHardware(deviceAddr, Hardware.card);
            if (!cardSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                CardModifyCall modifyCall = new CardModifyCall(bleDeviceCall, authType, this, packet, begin, end, cardId);
                sendCommand(packet, modifyCall);
            }
        }
    }

    /**
     * Works like sendMarkCommand, but the handler is an EnrollReplyHandler and the write callback
     * is SendCallback.
     */
    public final void sendFaceCommand(UserAuthType authType, Long begin, Long end, Packet packet, BleDeviceCall bleDeviceCall) {
        String deviceAddr = deviceAddress;
        if (deviceAddr == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            boolean faceSupported = instance.isSupportedHardware(deviceAddr, Hardware.face);
            if (!faceSupported) {
                bleDeviceCall.fail(featureUnsupported);
            } else {
                deviceAddr = deviceAddress;
                String authTypeName = instance.getDeviceInfo(deviceAddr).getAuthType();
                boolean isAdmin = UserAuthType.Admin.name().equals(authTypeName);

                if (!isAdmin) {
                    bleDeviceCall.fail(insufficientPermissions);
                } else {
                    // The handler receives the face actions in this fixed order: unknown, middle,
                    // right, left, down, up.
                    FaceActionList[] actions = new FaceActionList[]{FaceActionList.unknown, FaceActionList.middle, FaceActionList.right, FaceActionList.left, FaceActionList.down, FaceActionList.up};
                    EnrollReplyHandler faceReply = new EnrollReplyHandler(this, packet, bleDeviceCall, actions, authType, begin, end);
                    pendingFaceReply = faceReply;
                    BleSerialPort serialPort = BleSerialPort.SingletonHolder.instance;
                    serialPort.replyCalls.add(faceReply);
                    serialPort.writeBytes(packet.toBytes(), new SendCallback(this, bleDeviceCall));
                }
            }
        }
    }

    /**
     * Core request path: checks the connection and admin rights, registers a one-shot reply
     * handler, then writes the packet. The caller hears back on the executor, either with the
     * matching reply or with the write error.
     */
    public final void sendCommand(Packet packet, BleDeviceCall<Packet> bleDeviceCall) {
        if (deviceAddress == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            // unlock (0x08) is allowed for every user, other commands need admin rights
            if (packet.subCode != 0x08) {
                DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
                DeviceUser deviceUser = instance.getDeviceInfo(deviceAddress);
                // A missing DeviceManager entry counts as having no permission.
                if (deviceUser == null || !UserAuthType.Admin.name().equals(deviceUser.getAuthType())) {
                    bleDeviceCall.fail(insufficientPermissions);
                    return;
                }
            }
            SerialPortReplyCall handler = new SerialPortReplyCall() {
                // Success requires the reply's errorCode to equal the common success code. Any
                // other code is looked up in DeviceErrorCodes.codeMessages, and unknownError is
                // used when the lookup finds nothing.
                private void deliverReply(Packet reply, BleDeviceCall<Packet> call) {
                    Integer result = reply.errorCode;
                    if (result != null && result.intValue() == CommonErrors.success.getCode()) {
                        call.success(reply);
                    } else {
                        Error error = DeviceErrorCodes.codeMessages.get(result);
                        call.fail(error == null ? DeviceErrorCodes.unknownError : error);
                    }
                }

                @Override
                public final void valueChange(String deviceId, byte[] data) {
                    // A reply that fails to parse is ignored, and the handler stays registered.
                    Packet reply = PacketParser.parse(data);
                    // only the reply to the command that was sent is handled here
                    if (reply != null && reply.subCode.intValue() == packet.subCode.intValue()) {
                        // The handler removes itself before delivering, so it is one-shot: a
                        // second reply with the same sub-code is not delivered by it.
                        BleSerialPort.SingletonHolder.instance.removeReplyCall(this);
                        BleDeviceImpl.this.pendingReply = null;
                        // Delivery runs on the executor, not on the thread that delivered the
                        // notification.
                        BleDeviceImpl.this.executor.execute(() -> deliverReply(reply, bleDeviceCall));
                    }
                }
            };
            // The handler is registered before the write, so a fast reply already finds it in
            // place.
            pendingReply = handler;
            BleSerialPort serialPort = BleSerialPort.SingletonHolder.instance;
            serialPort.replyCalls.add(handler);
            byte[] bytes = packet.toBytes();
            ErrorCallback<byte[]> sendCall = new ErrorCallback<byte[]>() {
                @Override
                public final void onSuccess(byte[] o) {
                    Log.i("BleDevice", "success: \u53d1\u9001\u6210\u529f" + Thread.currentThread().getName());
                }

                @Override
                public final void onError(Error error) {
                    // On a write failure the handler is unregistered. pendingReply is cleared only
                    // if it still points at this request, so a newer request's handler is left
                    // alone.
                    BleSerialPort.SingletonHolder.instance.replyCalls.remove(handler);
                    if (BleDeviceImpl.this.pendingReply == handler) {
                        BleDeviceImpl.this.pendingReply = null;
                    }
                    BleDeviceImpl.this.executor.execute(() -> bleDeviceCall.fail(error));
                }
            };
            serialPort.writeBytes(bytes, sendCall);
        }
    }

    /**
     * Sends sub-code 3 to the given recipient and drops pendingReply on every path. Nothing is
     * written when disconnected or when the connected user is not Admin.
     */
    public final void sendCancelCommand(int code) {
        Packet packet = new Packet();
        packet.group = 3;
        packet.code = code;
        packet.subCode = 3;
        if (deviceAddress != null) {
            if (packet.subCode != 0x08) {
                DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
                DeviceUser deviceUser = instance.getDeviceInfo(deviceAddress);
                boolean isAdmin = UserAuthType.Admin.name().equals(deviceUser.getAuthType());
                if (!isAdmin) {
                    if (pendingReply != null) {
                        BleSerialPort.SingletonHolder.instance.replyCalls.remove(pendingReply);
                        pendingReply = null;
                    }
                    return;
                }
            }
            // SerialPortLogCall receives the outcome of the cancel write; no caller is told.
            BleSerialPort.SingletonHolder.instance.writeBytes(packet.toBytes(), new SerialPortLogCall());
        }
        if (pendingReply != null) {
            BleSerialPort.SingletonHolder.instance.replyCalls.remove(pendingReply);
            pendingReply = null;
        }
    }

    /**
     * Runs on the executor. It checks the connection, admin rights, that an update exists and
     * targets the connected device, and high-speed support, then downloads every part before any
     * data goes to the lock.
     */
    private void startUpgrade(BleDeviceCall bleDeviceCall, FirmwareUpdate firmwareUpdate, WriteMode writeMode) {
        if (deviceAddress == null) {
            bleDeviceCall.fail(serialNotConnected);
        } else {
            // Set here so that an earlier stopUpgradeFirmware does not block a new upgrade.
            firmwareActive = true;
            DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
            // Permission is checked for the device named in firmwareUpdate, which must also equal
            // deviceAddress below.
            DeviceUser deviceUser = instance.getDeviceInfo(firmwareUpdate.getDeviceId());
            if (deviceUser == null || !UserAuthType.Admin.name().equals(deviceUser.getAuthType())) {
                bleDeviceCall.fail(insufficientPermissions);
            } else if (!firmwareUpdate.isUpdate() || firmwareUpdate.getUrl() == null) {
                bleDeviceCall.fail(latestFirmware);
            } else if (!firmwareUpdate.getDeviceId().equals(deviceAddress)) {
                bleDeviceCall.fail(serialNotConnected);
            } else {
                if (writeMode == WriteMode.HIGH_SPEED) {
                    BleSerialPort serialPort = BleSerialPort.SingletonHolder.instance;
                    // High speed needs the write characteristic to exist and support notify;
                    // otherwise the request fails before any download.
                    boolean enabled = serialPort.writeCharacteristic != null && BleManager.supportsNotify(serialPort.writeCharacteristic);
                    if (!enabled) {
                        bleDeviceCall.fail(highSpeedUpgradeUnsupported);
                        return;
                    }
                }
                // The url field holds file names separated by commas. Sorting by first character
                // in descending order puts, for example, b.bin before a.bin, and that order is
                // used for both download and transfer.
                String[] urlParts = firmwareUpdate.getUrl().split(",");
                Arrays.sort(urlParts, (entry1, entry2) -> entry2.charAt(0) - entry1.charAt(0));
                Map<String, byte[]> dataMap = new HashMap<>();
                for (String urlPart : urlParts) {
                    // A stop during the download returns without calling the callback.
                    if (!firmwareActive) {
                        return;
                    }
                    String data = "{\"deviceId\":\"" + firmwareUpdate.getDeviceId() + "\",\"fileName\":\"" + urlPart + "\"}";
                    byte[] part = ApiClient.downloadFirmware(data);
                    // A missing or empty part fails the whole upgrade with a 400 network error,
                    // and the parts already downloaded are discarded.
                    if (part == null || part.length == 0) {
                        bleDeviceCall.fail(new Error(400L, "network error"));
                        return;
                    }
                    dataMap.put(urlPart, part);
                }
                if (firmwareActive) {
                    BleSerialPort serialPort = BleSerialPort.SingletonHolder.instance;
                    // Chunks are the MTU minus 5 bytes. Below 30 the MTU is renegotiated first,
                    // with FirmwareUpdateCall given everything needed to continue; otherwise the
                    // transfer is scheduled at once.
                    int mtu = serialPort.bleClient.getMtu();
                    if (mtu < 30) {
                        FirmwareUpdateCall updateCall = new FirmwareUpdateCall(this, writeMode, firmwareUpdate, urlParts, dataMap, bleDeviceCall);
                        serialPort.bleClient.requestMtu(updateCall);
                    } else {
                        scheduleTransfer(writeMode, firmwareUpdate, urlParts, dataMap, bleDeviceCall);
                    }
                }
            }
        }
    }

    /**
     * Installs a watcher that ends the upgrade with serialDisconnected, stores it for later
     * removal and hands the transfer to the executor. Nothing happens if the upgrade was already
     * stopped.
     */
    public final void scheduleTransfer(WriteMode writeMode, FirmwareUpdate firmwareUpdate, String[] urlParts, Map<String, byte[]> map, BleDeviceCall<String> bleDeviceCall) {
        if (firmwareActive) {
            // The watcher reacts only to DISCONNECTING; other status changes are ignored.
            ConnectStatusCall statusCall = (address, status) -> {
                if (status == ConnectStatus.DISCONNECTING) {
                    stopUpgradeFirmware();
                    bleDeviceCall.fail(serialDisconnected);
                }
            };
            connectStatusListener = statusCall;
            connectChange(statusCall);
            executor.execute(() -> transferFirmware(writeMode, firmwareUpdate, urlParts, map, bleDeviceCall));
        }
    }

    /**
     * Sets the frozen state of one credential on the lock, with sub-code 0x04 when flag is true
     * and 0x05 when false, then records the change on the server. The lock is changed first, so a
     * server refusal needs a compensating command.
     */
    public final void setExpandFrozen(CmdRecipientList recipient, LockExpandInfoType infoType, String param, boolean flag, BleDeviceCall<String> bleDeviceCall) {
        Packet packet = PacketParser.create(param, recipient.getCode(), flag ? 0x04 : 0x05);
        sendCommand(packet, new BleDeviceCall() {
            @Override
            public final void fail(Error error) {
                bleDeviceCall.fail(error);
            }

            @Override
            public final void success(Object o) {
                String address = deviceAddress;
                Map<String, Object> params = new HashMap<>();
                params.put("deviceId", address);
                params.put("type", infoType.name());
                params.put("uid", param);
                params.put("isFreeze", flag);
                // This blocking server call runs inside the reply callback, which sendCommand runs
                // on the executor.
                NetResponse response = ApiClient.request("/api/v2/device/slock/frezee/expand/info", false, ApiClient.gson.toJson(params));
                Error httpError = new Error(response.getCode(), response.getError());
                // On success the caller receives the credential value it passed in.
                if (httpError.getCode() == CommonErrors.success.getCode()) {
                    bleDeviceCall.success(param);
                } else {
                    // the server rejected the change: send the opposite command to the lock
                    int restoreCode = recipient.getCode();
                    int restoreSub = flag ? 0x05 : 0x04;
                    Packet restorePacket = PacketParser.create(param, restoreCode, restoreSub);
                    // The compensating command's outcome is never checked, and the caller gets the
                    // server error regardless.
                    sendRollback(restorePacket);
                    bleDeviceCall.fail(httpError);
                }
            }
        });
    }

    /**
     * Writes the packet without registering a reply handler. Nothing is sent when disconnected, or
     * when the user is not Admin unless the sub-code is 0x08.
     */
    private void sendRollback(Packet packet) {
        if (deviceAddress != null) {
            if (packet.subCode != 0x08) {
                DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
                DeviceUser deviceUser = instance.getDeviceInfo(deviceAddress);
                boolean isAdmin = UserAuthType.Admin.name().equals(deviceUser.getAuthType());
                if (!isAdmin) {
                    return;
                }
            }
            BleSerialPort.SingletonHolder.instance.writeBytes(packet.toBytes(), new SerialPortLogCall());
        }
    }

    /**
     * Runs on the executor. For each part in order it announces the part, streams numbered chunks,
     * then sends the part's CRC32, waiting on a latch after each step. A timeout or interrupt
     * stops the upgrade, and the next firmwareActive check disconnects and returns. After the last
     * part it disconnects and, if still active, reports the new version to the server.
     */
    private void transferFirmware(WriteMode writeMode, FirmwareUpdate firmwareUpdate, String[] urlParts, Map map, BleDeviceCall bleDeviceCall) {
        int mtu = BleSerialPort.SingletonHolder.instance.bleClient.getMtu();
        int packetTotal = 0;
        for (String urlPart : urlParts) {
            byte[] data = (byte[]) map.get(urlPart);
            assert data != null;
            // Each chunk holds the MTU minus 3 bytes, less the two-byte index. With an MTU of 247
            // that is 242 bytes, and a 1000-byte part needs (1000 + 241) / 242 = 5 chunks.
            int chunkSize = (mtu - 3) - 2;
            int packetCount = (data.length + chunkSize - 1) / chunkSize;
            // The total over all parts is the denominator for progress.
            packetTotal += packetCount;
        }
        // Progress is reported before each chunk and then incremented, so with 5 chunks in total
        // the caller sees 0.2, 0.4 and so on up to 1.0.
        double sent = 1.0;
        for (int i = 0; i < urlParts.length; i++) {
            if (!firmwareActive) {
                disconnect();
                return;
            }
            // Sub-code 0x0D carries the number of parts still to send, including this one, so
            // three parts announce 03, 02, then 01.
            Packet packet = PacketParser.create(String.format("%02X", (urlParts.length - i)), CmdRecipientList.Ble.getCode(), 0x0D);
            if (firmwareActive) {
                CountDownLatch latch = new CountDownLatch(1);
                sendCommand(packet, new UpgradeDoneCall(this, latch, bleDeviceCall));
                try {
                    // The latch is handed to UpgradeDoneCall. If it is not released within 4
                    // seconds the upgrade is stopped, and the firmwareActive check below ends the
                    // transfer.
                    boolean gotReply = latch.await(4L, TimeUnit.SECONDS);
                    if (!gotReply) {
                        stopUpgradeFirmware();
                        bleDeviceCall.fail(writeFailed);
                    }
                } catch (Exception e) {
                    // An interrupted or failed wait is treated the same as a timeout.
                    stopUpgradeFirmware();
                    bleDeviceCall.fail(writeFailed);
                }
            }
            // After a timeout, stopUpgradeFirmware has cleared firmwareActive, so this check
            // disconnects before any of the part's data is sent.
            if (!firmwareActive) {
                disconnect();
                return;
            }
            byte[] current = (byte[]) map.get(urlParts[i]);
            assert current != null;
            int chunkSize = (mtu - 3) - 2;
            int packetCount = (current.length + chunkSize - 1) / chunkSize;
            for (int k = 0; k < packetCount; k++) {
                // Checked before every chunk, so a stop request takes effect within one chunk.
                if (!firmwareActive) {
                    disconnect();
                    return;
                }
                int offset = k * chunkSize;
                // The last chunk is shorter: for a 1000-byte part with 242-byte chunks, k = 4
                // starts at 968 and copies 32 bytes.
                int length = Math.min(chunkSize, current.length - offset);
                // chunk index in the first two bytes, big-endian
                byte[] payload = new byte[length + 2];
                // For example, k = 300 gives the bytes 0x01 and 0x2C; indexes up to 65535 fit in
                // the two bytes.
                payload[0] = (byte) (k >> 8);
                payload[1] = (byte) (k & 0xFF);
                System.arraycopy(current, offset, payload, 2, length);
                bleDeviceCall.progress(sent / packetTotal);
                sent += 1.0;
                CountDownLatch latch = new CountDownLatch(1);
                // Chunks are not wrapped in a Packet and skip sendCommand's admin check; they are
                // written raw in the chosen mode, with FirmwareUpgradeCall holding the latch.
                BleSerialPort.SingletonHolder.instance.write(writeMode, payload, new FirmwareUpgradeCall(this, latch, bleDeviceCall));
                try {
                    // Each chunk must be acknowledged within 2 seconds.
                    boolean gotReply = latch.await(2L, TimeUnit.SECONDS);
                    if (!gotReply) {
                        stopUpgradeFirmware();
                        bleDeviceCall.fail(writeFailed);
                    }
                } catch (Exception e) {
                    stopUpgradeFirmware();
                    bleDeviceCall.fail(writeFailed);
                }
            }
            // The CRC32 covers the whole part and is sent under sub-code 0x0E as eight lowercase
            // hex digits.
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(current, 0, current.length);
            packet = PacketParser.create(String.format("%08x", crc.getValue()), CmdRecipientList.Ble.getCode(), 0x0E);
            if (firmwareActive) {
                CountDownLatch latch = new CountDownLatch(1);
                sendCommand(packet, new UpgradeDoneCall(this, latch, bleDeviceCall));
                try {
                    boolean gotReply = latch.await(4L, TimeUnit.SECONDS);
                    if (!gotReply) {
                        stopUpgradeFirmware();
                        bleDeviceCall.fail(writeFailed);
                    }
                } catch (Exception e) {
                    stopUpgradeFirmware();
                    bleDeviceCall.fail(writeFailed);
                }
            }
        }
        // Reached after the last part, including when its CRC wait timed out. The link is dropped
        // either way, and only an upgrade that is still active reports the new version.
        disconnect();
        if (firmwareActive) {
            String address = firmwareUpdate.getDeviceId();
            String uid = firmwareUpdate.getUid();
            String payload = "{\"deviceId\":\"" + address + "\",\"firmwareUid\":\"" + uid + "\"}";
            // On server success the device is refreshed and the caller receives the new version
            // string. On failure the upgrade is marked stopped and the server error is passed on.
            NetResponse response = ApiClient.request("/api/v2/device/update/firmware/version", false, payload);
            Error error = new Error(response.getCode(), response.getError());
            if (error.getCode() == CommonErrors.success.getCode()) {
                DeviceManager.DeviceManagerHolder.instance.refreshDevice(firmwareUpdate.getDeviceId());
                bleDeviceCall.success(firmwareUpdate.getNewVersion());
            } else {
                stopUpgradeFirmware();
                bleDeviceCall.fail(error);
            }
        }
    }

    /**
     * Holds the shared instance, which is created when the holder class is first used.
     */
    public static final class InstanceHolder {
        public static final BleDeviceImpl instance = new BleDeviceImpl();
    }

    /**
     * Requires a known device and Admin rights, fetches the latest firmware description from the
     * server, and compares versions as hexadecimal numbers; for example, 1A (26) beats 19 (25).
     */
    public static void queryFirmwareUpdate(String id, BleDeviceCall bleDeviceCall) {
        DeviceManager instance = DeviceManager.DeviceManagerHolder.instance;
        DeviceUser deviceInfo = instance.getDeviceInfo(id);
        if (deviceInfo == null) {
            bleDeviceCall.fail(noDevicePermission);
        } else if (!UserAuthType.Admin.name().equals(deviceInfo.getAuthType())) {
            bleDeviceCall.fail(insufficientPermissions);
        } else {
            NetResponse rawResponse = ApiClient.request("/api/v2/device/new/firmware", false, "{\"deviceId\":\"" + id + "\"}");
            if (rawResponse.getCode() != CommonErrors.success.getCode()) {
                bleDeviceCall.fail(new Error(rawResponse.getCode(), rawResponse.getError()));
            } else {
                // The response data is turned into a string with toString and parsed by Gson into
                // a FirmwareUpdate.
                FirmwareUpdate firmwareUpdate = ApiClient.gson.fromJson(rawResponse.getData().toString(), FirmwareUpdate.class);
                // Long.parseLong with radix 16 throws NumberFormatException if either version is
                // not valid hex.
                long newVersion = Long.parseLong(firmwareUpdate.getNewVersion(), 16);
                long currentVersion = Long.parseLong(deviceInfo.getDevice().getVersion(), 16);
                boolean available = newVersion > currentVersion;
                // The result keeps the server's uid, environment version, model and url, the
                // device's current version, and whether the new version is higher. It is returned
                // even when no update is available.
                FirmwareUpdate updateInfo = new FirmwareUpdate(id, available, firmwareUpdate.getUid(), firmwareUpdate.getEnvVersion(), firmwareUpdate.getModel(), firmwareUpdate.getUrl(), deviceInfo.getDevice().getVersion(), firmwareUpdate.getNewVersion());
                bleDeviceCall.success(updateInfo);
            }
        }
    }
}
