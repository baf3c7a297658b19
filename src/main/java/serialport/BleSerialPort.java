/*
 * Drives a BLE serial-port link: it scans for devices that advertise the serial service, checks
 * the stored permission for a named device, connects, and then authenticates with an AES-encrypted
 * token before data is written. A connect passes through ConnectCallback,
 * ServiceDiscoveryCallback, discoverCharacteristics, CharacteristicReadyCallback, readAuthToken
 * and authenticate, and each step hands the same caller callback on. Several of these steps run on
 * the two-thread executor. The instance fields hold the shared session state: writeCharacteristic
 * is set during discovery, replyCalls receives every notification, and ReplyHandler sets
 * authenticated. A DISCONNECTING status resets all of them, so write and writeBytes report
 * serialNotConnected until the next connect finishes discovery.
 */
package serialport;

import SDK.ble.call.ConnectStatusCall;
import SDK.ble.call.SerialPortReplyCall;
import SDK.ble.entity.ConnectStatus;
import SDK.ble.entity.WriteMode;
import SDK.error.Error;
import SDK.modles.DeviceUser;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.ble.device.FirmwareUpgradeCall;
import app.ble.device.ConnectCall;
import app.ble.device.ScanCallAdapter;

import app.ble.BleManager;

import callback.ErrorCallback;
import callback.ResultCallback;

import device.DeviceManager;

import errors.BluetoothErrors;
import errors.CommonErrors;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serial port communications supporter.
 */
public final class BleSerialPort {

    /**
     * Selects the protocol version byte sent in the authentication frame (4 when set, 3 otherwise).
     */
    public boolean extendedProtocol = false;

    /**
     * The UUID of the serial port service.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");

    /**
     * The UUID of the serial port write characteristic.
     */
    public static final UUID WRITE_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");

    /**
     * The UUID of the characteristic of the serial port notification.
     */
    public static final UUID NOTIFY_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

    /**
     * The UUID of the characteristic the authentication token is read from.
     */
    public static final UUID AUTH_UUID = UUID.fromString("0000FF03-0000-1000-8000-00805F9B34FB");

    /**
     * Parcel form of SERVICE_UUID, used as the scan filter so startScan only reports devices that
     * advertise the serial service.
     */
    public static final ParcelUuid SERVICE_PARCEL_UUID = ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Two worker threads that run connects, discovery, token reads and writes off the calling
     * thread.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final BleManager bleClient = BleManager.getInstance();
    /**
     * Main-looper handler used for the delayed token read; onConnectionStatus removes all of its
     * pending posts on disconnect.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reply handlers that receive every notified value; copy-on-write lets a ReplyHandler remove
     * itself while CharacteristicReadyCallback is iterating over the list.
     */
    public final CopyOnWriteArrayList<SerialPortReplyCall> replyCalls = new CopyOnWriteArrayList<>();
    /**
     * Scanned devices keyed by advertised name, filled by both scan callbacks and consulted by
     * connectAuthorized to skip a fresh scan.
     */
    public final HashMap<String, BluetoothDevice> devicesByName = new HashMap<>();
    /**
     * Set during discovery and cleared on disconnect; while null, write and writeBytes fail with
     * serialNotConnected.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The single listener this port keeps registered on bleClient, replaced on each connect and
     * dropped on disconnect.
     */
    public ConnectStatusCall connectStatusCall;
    /**
     * True only after a successful authentication reply; while false, a disconnect is reported to
     * the connect callback as serialDisconnected.
     */
    public boolean authenticated = false;

    /**
     * Starts scanning for serial devices.
     */
    public void startScan(final ScanCallAdapter callback) {
        List<ScanFilter> filters = new ArrayList<>();
        final ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(SERVICE_PARCEL_UUID)
                .build();
        filters.add(scanFilter);
        // Results pass through ScanCallbackAdapter, which caches and forwards only devices that
        // have stored info.
        bleClient.startScanAsync(new ScanCallbackAdapter(this, callback), filters);
    }

    /**
     * Connects to the device identified by the specified name.
     */
    public void connectAuthorized(final String name, boolean isExtendedProtocol, ConnectCall callback) {
        this.extendedProtocol = isExtendedProtocol;
        Error result;
        // Reset before any check so a flag left over from a previous session cannot hide a
        // disconnect during this connect.
        authenticated = false;
        DeviceUser deviceUser = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(name);
        if (deviceUser == null) {
            result = BluetoothErrors.noDevicePermission;
        } else if (deviceUser.isFreeze()) {
            result = BluetoothErrors.devicePermissionsFrozen;
        } else {
            // Admin access skips the date window entirely; every other type needs both dates to be
            // present.
            if ("Admin".equals(deviceUser.getAuthType())) {
                result = CommonErrors.success;
            } else if (deviceUser.getEndDate() == null || deviceUser.getStartDate() == null) {
                Log.e("BleSerialPort", "deviceAuth: The device permissions and time cannot correspond, and the legality of the device cannot be confirmed");
                result = CommonErrors.failure;
            } else {
                // Dates are multiplied by 1000 to compare with milliseconds, so a start date of
                // 1,000 becomes 1,000,000 ms; a time before the start fails, a time after the end
                // fails, and a time equal to either bound passes.
                long currentTime = System.currentTimeMillis();
                if (deviceUser.getStartDate() * 1000L > currentTime) {
                    result = BluetoothErrors.deviceStartupNotReached;
                } else if (deviceUser.getEndDate() * 1000L < currentTime) {
                    result = BluetoothErrors.devicePermissionsExpired;
                } else if ("User".equals(deviceUser.getAuthType()) || "Disposable".equals(deviceUser.getAuthType()) || "WXDisposable".equals(deviceUser.getAuthType())) {
                    result = CommonErrors.success;
                } else {
                    result = CommonErrors.failure;
                }
            }
        }

        // Permission errors are reported before any radio activity starts.
        if (result != CommonErrors.success) {
            callback.onError(result);
            return;
        }
        final BluetoothDevice device = devicesByName.get(name);
        // A cached device with a non-null name is connected directly; otherwise a scan filtered by
        // name runs, and NamedDeviceScanCall connects when that name shows up.
        if (device != null && device.getName() != null) {
            executor.execute(() -> connectGatt(device, callback));
        } else {
            List<ScanFilter> scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceName(name).build();
            scanFilters.add(scanFilter);
            bleClient.startScanAsync(new NamedDeviceScanCall(this, name, callback), scanFilters);
        }
    }

    /**
     * Connects to a remote Gatt server.
     */
    private void connectGatt(final BluetoothDevice device, ErrorCallback callback) {
        // ConnectCallback continues with the listener setup and service discovery.
        bleClient.connect(new ConnectCallback(this, callback), device);
    }

    /**
     * Looks up the serial port service and its characteristics, then enables notifications.
     */
    public static void discoverCharacteristics(BleSerialPort serialPort, BluetoothDevice device, List<BluetoothGattService> services, ErrorCallback callback) {
        // Linear search for the serial service among the discovered services; the first one with a
        // matching UUID wins.
        BluetoothGattService service = null;
        for (BluetoothGattService candidate : services) {
            if (candidate.getUuid().equals(SERVICE_UUID)) {
                service = candidate;
                break;
            }
        }
        // Without the service the connection cannot be used, so the error is reported and the link
        // is dropped.
        if (service == null) {
            callback.onError(BluetoothErrors.serialConnectFailed);
            serialPort.bleClient.disconnect();
        } else {
            BluetoothGattCharacteristic authCharacteristic = service.getCharacteristic(AUTH_UUID);
            // Stored on the port before the other two characteristics are checked, because both
            // data writes and the authentication frame use it.
            serialPort.writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            // All three characteristics are required. Notifications are enabled first so the
            // authentication reply can be received, and CharacteristicReadyCallback starts the
            // token read once that succeeds.
            if (authCharacteristic != null && serialPort.writeCharacteristic != null && notifyCharacteristic != null) {
                serialPort.bleClient.enableNotify(new CharacteristicReadyCallback(serialPort, device, authCharacteristic, callback), notifyCharacteristic);
            } else {
                callback.onError(BluetoothErrors.serialConnectFailed);
                serialPort.bleClient.disconnect();
            }
        }
    }

    /**
     * Reads the authentication token and answers it with the encrypted token.
     */
    public void readAuthToken(BluetoothGattCharacteristic authCharacteristic, BluetoothDevice device, BluetoothGattCharacteristic targetCharacteristic, ErrorCallback callback) {
        // The read is queued on the executor; the token it returns goes straight to authenticate,
        // together with the write characteristic passed in as the target.
        executor.execute(() -> bleClient.readCharacteristic(new ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] token) {
                Log.i("BleSerialPort", "readAuthToken: " + token.length);
                authenticate(BleSerialPort.this, device, token, targetCharacteristic, callback);
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }
        }, authCharacteristic));
    }

    /**
     * Encrypts the token with the device key and sends the authentication frame.
     */
    public static void authenticate(BleSerialPort serialPort, BluetoothDevice device, byte[] token, BluetoothGattCharacteristic characteristic, ErrorCallback callback) {
        // Needs stored device info under the device's own name, because the key is taken from it.
        String deviceKey = DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(device.getName()).getDevice().getDeviceKey();
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Each pair of hex digits becomes one byte, so a 32-character key gives a 16-byte
            // AES-128 key, and an odd trailing digit is dropped.
            int keyLength = deviceKey.length() / 2;
            byte[] key = new byte[keyLength];
            // the device key is a hex string
            for (int index = 0; index < keyLength; index++) {
                int offset = index * 2;
                // Long.decode reads the two digits as hex: "0x7F" gives 127, and "0xA0" gives 160,
                // which byteValue wraps to -96.
                key[index] = Long.decode("0x" + deviceKey.substring(offset, offset + 2)).byteValue();
            }
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // With no padding, the token length must be a multiple of 16; a 20-byte token makes
            // doFinal throw IllegalBlockSizeException, which ends in serialConnectFailed.
            encrypted = cipher.doFinal(token);
        } catch (NoSuchAlgorithmException | IllegalBlockSizeException | NoSuchPaddingException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            encrypted = null;
        }
        // A null result stands for any of the caught crypto failures; the caller gets
        // serialConnectFailed and the link is dropped.
        if (encrypted == null) {
            callback.onError(BluetoothErrors.serialConnectFailed);
            serialPort.bleClient.disconnect();
        } else {
            // The frame is a three-byte header followed by the ciphertext, so a 16-byte token
            // yields a 19-byte frame.
            byte[] frame = new byte[encrypted.length + 3];
            frame[0] = -25;
            frame[1] = (byte) (serialPort.extendedProtocol ? 4 : 3);
            frame[2] = 0;
            System.arraycopy(encrypted, 0, frame, 3, encrypted.length);
            // The reply handler is registered before the write so the device's answer, which
            // arrives as a notification, cannot slip past it.
            serialPort.replyCalls.add(new ReplyHandler(serialPort, callback));
            // WriteReplyCallback only reports write failures; ReplyHandler decides success.
            serialPort.bleClient.writeCharacteristic(new WriteReplyCallback(callback), frame, characteristic);
        }
    }

    /**
     * Sets the connection status listener.
     */
    public void setConnectionListener(final ErrorCallback<Integer> callback) {
        // Removing the previous lambda first keeps one listener from this port on bleClient across
        // repeated connects.
        if (connectStatusCall != null) {
            bleClient.connectStatusListeners.remove(connectStatusCall);
        }

        // Each connect captures its own callback, so disconnect errors go to the caller of the
        // latest connect.
        connectStatusCall = (name, status) -> onConnectionStatus(callback, name, status);

        bleClient.connectStatusListeners.add(connectStatusCall);
    }

    /**
     * Handles connection status changes.
     */
    private void onConnectionStatus(ErrorCallback<Integer> callback, String name, ConnectStatus status) {
        Log.i("BleSerialPort", "bleConnectionStatus:" + status);
        // Only DISCONNECTING triggers cleanup; other statuses are just logged.
        if (status == ConnectStatus.DISCONNECTING) {
            // After authentication the caller has already received onSuccess, so a later
            // disconnect is not reported as an error.
            if (!authenticated) {
                callback.onError(BluetoothErrors.serialDisconnected);
            }
            // The listener unregisters itself; the next successful connect installs a new one.
            if (connectStatusCall != null) {
                bleClient.connectStatusListeners.remove(connectStatusCall);
                connectStatusCall = null;
            }
            bleClient.stopScan();
            bleClient.disconnect();
            // Clearing the characteristic, the pending main-thread posts (such as the delayed
            // token read) and the reply handlers returns the port to its unconnected state.
            writeCharacteristic = null;
            mainHandler.removeCallbacksAndMessages(null);
            replyCalls.clear();
            authenticated = false;
        }
    }

    /**
     * Performs a Gatt characteristic write operation.
     */
    public void write(WriteMode mode, byte[] bytes, FirmwareUpgradeCall callback) {
        if (writeCharacteristic == null) {
            callback.onError(BluetoothErrors.serialNotConnected);
            return;
        }
        // A BLE write payload is the MTU minus three header bytes. With an MTU of 23, a 20-byte
        // write goes out directly, while a 21-byte write first requests a larger MTU and
        // PendingWriteCallback then retries it.
        if (bytes.length > bleClient.getMtu() - 3) {
            bleClient.requestMtu(new PendingWriteCallback(this, mode, bytes, callback));
        } else {
            executor.execute(() -> bleClient.writeCharacteristicWithMode(callback, bytes, writeCharacteristic, mode));
        }
    }

    /**
     * Performs a Gatt characteristic write operation without a write mode.
     */
    public void writeBytes(byte[] bytes, ErrorCallback<byte[]> callback) {
        if (writeCharacteristic == null) {
            callback.onError(BluetoothErrors.serialNotConnected);
            return;
        }
        // Same size check as write; the anonymous callback retries through the executor once the
        // MTU request returns, whatever size was granted.
        if (bytes.length > bleClient.getMtu() - 3) {
            bleClient.requestMtu(new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    retryWrite();
                }

                public void retryWrite() {
                    executor.execute(() -> bleClient.writeCharacteristic(callback, bytes, writeCharacteristic));
                }

                @Override
                public void onError(Error error) {
                    callback.onError(error);
                }
            });
        } else {
            executor.execute(() -> bleClient.writeCharacteristic(callback, bytes, writeCharacteristic));
        }
    }

    /**
     * Removes a reply callback from the pending list.
     */
    public void removeReplyCall(SerialPortReplyCall replyCall) {
        // Lets a caller withdraw a reply handler it registered; ReplyHandler removes itself after
        // an authentication reply.
        replyCalls.remove(replyCall);
    }

    /**
     * Holder class: the shared instance is created when SingletonHolder is first used.
     */
    public static final class SingletonHolder {
        public static final BleSerialPort instance = new BleSerialPort();
    }
}
