/*
 * Wraps Android Bluetooth Low Energy behind one shared manager that scans, holds a single GATT
 * connection and acts as that connection's GATT callback. Public operations post work to a
 * main-thread Handler, check adapter, permission and connection state, store their result callback
 * in a field, and then issue the GATT request. The matching on... override later completes that
 * stored callback and clears it, so each kind of operation (connect, service discovery, read,
 * write, MTU) has at most one pending callback, and a newer request replaces an older one.
 * Notification callbacks are kept per characteristic UUID until disconnect, and connection changes
 * are broadcast to registered status listeners by device name.
 */
package app.ble;

import SDK.ble.call.ConnectStatusCall;
import SDK.ble.call.ScanCall;
import SDK.ble.entity.ConnectStatus;
import SDK.ble.entity.WriteMode;
import SDK.config.Config;
import SDK.error.Error;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.ble.device.AddBleDeviceCall;

import callback.CharacteristicCallback;
import callback.ResultCallback;

import errors.BluetoothErrors;
import errors.CommonErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends BluetoothGattCallback so connectInternal can pass this object to connectGatt, which
 * routes every connection, discovery, read, write, notify and MTU event to the overrides below.
 */
public final class BleManager extends BluetoothGattCallback {

    /**
     * Captured once at construction, and checkPermissions compares it with Android S to decide
     * whether the scan and connect permissions are also required.
     */
    public final int sdkVersion;
    /**
     * Non-null from the moment connectGatt is called until disconnect runs, so it marks an attempt
     * in progress as well as a live connection, and connectInternal refuses a second one while it
     * is set.
     */
    public BluetoothGatt gatt;
    public Application application;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner scanner;
    public BluetoothManager bluetoothManager;
    public LocationManager locationManager;
    public Handler mainHandler;
    public ScanCallback scanCallback;
    public ResultCallback<BluetoothDevice> connectCallback;
    public ResultCallback<List<BluetoothGattService>> servicesCallback;
    /**
     * Each of these holds the single pending request's callback; readUuid and writeUuid record
     * which characteristic that request targeted so the completion override can match it.
     */
    public ResultCallback<byte[]> readCallback;
    public ResultCallback<byte[]> writeCallback;
    /**
     * A copy-on-write list lets notifyConnectStatus iterate from GATT callback threads while
     * listeners are added or removed elsewhere, without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<ConnectStatusCall> connectStatusListeners;
    /**
     * Keyed by the characteristic UUID string; enableNotify fills it, onCharacteristicChanged
     * reads it, and disconnect empties it.
     */
    public HashMap<String, CharacteristicCallback> notifyCallbacks;
    public String readUuid, writeUuid;
    public ResultCallback<Integer> mtuCallback;
    /**
     * ATT default MTU; the write methods allow mtu - 3 payload bytes, so 23 gives 20 bytes, and a
     * successful requestMtu that negotiates 247 raises the limit to 244.
     */
    public int mtu = 23;
    public final static int ZERO = 0X00;
    /** The descriptor that turns a characteristic's notifications on. */
    public final static String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";



    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance first touches this class, and
     * class initialisation makes that creation happen once.
     */
    public static final class InstanceHolder {
        public static final BleManager INSTANCE = new BleManager();
    }


    public static BleManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs init, so Config must already hold an Application before the first getInstance call,
     * otherwise the system-service lookups fail.
     */
    public BleManager() {
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.init();
    }

    /**
     * Each call builds new handler, listener list and callback map, and registers another
     * BluetoothStateReceiver for adapter on/off broadcasts.
     */
    public final void init() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.connectStatusListeners = new CopyOnWriteArrayList<>();
        this.notifyCallbacks = new HashMap<>();
        this.application = Config.getConfig().getApplication();
        this.bluetoothManager = ((BluetoothManager) this.application.getSystemService(Context.BLUETOOTH_SERVICE));
        // getAdapter returns null on hardware without Bluetooth, which is why startScan and
        // connectInternal test for null before using it.
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        this.locationManager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
        BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        Config.getConfig().getApplication().registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Runs on the main thread via startScanAsync. Its checks run in this order: a scan already
     * running, adapter on and BLE feature present, permissions, GPS provider. The first failure is
     * sent to call.fail and nothing is started.
     */
    private void startScan(final ScanCall call, List<ScanFilter> filters) {
        // A non-null scanCallback marks a scan in progress; only stopScan or onScanFailed clear
        // it, so a second start is rejected until then.
        if (this.scanCallback != null) {
            call.fail(BluetoothErrors.bluetoothScanning);
            return;
        }
        Error bluetoothStateError;
        Error permissionError;
        // 蓝牙是否打开
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            // 手机是否支持低功耗蓝牙
            PackageManager pm = this.application.getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                bluetoothStateError = BluetoothErrors.lowPowerBluetoothUnsupported;
            } else {
                bluetoothStateError = CommonErrors.success;
            }
        } else {
            bluetoothStateError = BluetoothErrors.bluetoothOff;
        }
        // 蓝牙状态不可用
        if (bluetoothStateError != CommonErrors.success) {
            call.fail(bluetoothStateError);
            return;
        }
        // 是否获取到相关权限
        permissionError = this.checkPermissions();
        if (permissionError != CommonErrors.success) {
            call.fail(permissionError);
            return;
        }
        // Only the GPS provider is tested, so a device with only network location enabled is
        // rejected with gpsOff.
        if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            call.fail(BluetoothErrors.gpsOff);
            return;
        }
        // Fetched lazily and cached, after the adapter is known to be enabled, because the
        // platform returns no scanner while Bluetooth is off.
        if (this.scanner == null) {
            this.scanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                call.scanResult(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.i("ble", "onScanFailed:" + errorCode);
                Error error = BluetoothErrors.bluetoothScanFailed;
                error.setStateCode(errorCode);
                call.fail(error);
                // Clearing the marker after a failure lets the next startScan proceed instead of
                // reporting bluetoothScanning.
                BleManager.this.scanCallback = null;
            }
        };
        // Low-latency mode with a report delay of 0 delivers each advertisement at once through
        // onScanResult instead of in batches.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        // A null filter list becomes an empty one, which means every advertisement is reported.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        this.scanner.startScan(filters, settings, this.scanCallback);
    }

    /**
     * Performs the same adapter, BLE-feature and permission checks as startScan but reports
     * through call.onError; the GPS check is not applied to connecting.
     */
    private void connectInternal(final ResultCallback<BluetoothDevice> call, final BluetoothDevice device) {
        Log.i("ble","connect:"+this.gatt);
        if (this.gatt != null) {
            call.onError(BluetoothErrors.unprocessedConnections);
        } else {
            Error bluetoothStateError;
            Error permissionError;
            // 蓝牙是否打开
            if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                // 手机是否支持低功耗蓝牙
                PackageManager pm = this.application.getPackageManager();
                if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    bluetoothStateError = BluetoothErrors.lowPowerBluetoothUnsupported;
                } else {
                    bluetoothStateError = CommonErrors.success;
                }
            } else {
                bluetoothStateError = BluetoothErrors.bluetoothOff;
            }
            // 蓝牙状态不可用
            if (bluetoothStateError != CommonErrors.success) {
                call.onError(bluetoothStateError);
                return;
            }
            permissionError = this.checkPermissions();
            if (permissionError != CommonErrors.success) {
                call.onError(permissionError);
                return;
            }
            // Stored before connectGatt so onConnectionStateChange finds it however soon the stack
            // answers.
            this.connectCallback = call;
            //默认MTU是23
            this.mtu = 23;
            //连接设备，返回BluetoothGatt即GATT功能的入口
            this.gatt = device.connectGatt(application.getApplicationContext(), false, this);
        }
    }

    /**
     * Posted to the main thread like startScan, so a stop issued right after a start runs after
     * the scan has actually begun; it does nothing when no scan is running.
     */
    public final void stopScan() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scanCallback != null) {
                    scanner.stopScan(scanCallback);
                    scanCallback = null;
                }
            }
        });
    }

    /**
     * Reports 0 whenever isConnected is false, even though the field keeps its last value.
     */
    public final int getMtu() {
        return this.isConnected()?this.mtu:0;
    }

    public final void startScanAsync(final ScanCall call, final List<ScanFilter> filters) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startScan(call, filters);
            }
        });
    }

    public final void connect(final ResultCallback<BluetoothDevice> result, final BluetoothDevice device) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectInternal(result, device);
            }
        });
    }

    /**
     * Validates on the caller's thread: checkBluetoothAddress needs upper-case colon-separated
     * hex, so "AA:BB:CC:DD:EE:FF" passes while the lower-case form is rejected with
     * deviceIdOrMacError.
     */
    public final void connectByAddress(final String address, final AddBleDeviceCall call) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            call.onError(BluetoothErrors.deviceIdOrMacError);
        } else {
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            this.connect(call, device);
        }
    }

    /**
     * Runs on whatever thread calls it; the id passed to listeners is the device name, not its
     * address.
     */
    public final void notifyConnectStatus(final String id, final ConnectStatus status) {
        for (ConnectStatusCall call : this.connectStatusListeners) {
            call.change(id, status);
        }
    }

    /**
     * Posted to the main thread. It closes the GATT client and drops every pending callback
     * without invoking it, so callers waiting on a read, write, discovery or MTU request receive
     * no result.
     */
    public final void disconnect() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("ble","disconnect:"+gatt);
                if (gatt != null && gatt.getDevice() != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                gatt = null;
                connectCallback = null;
                servicesCallback = null;
                readUuid = null;
                readCallback = null;
                writeUuid = null;
                writeCallback = null;
                notifyCallbacks.clear();
                mtuCallback = null;
            }
        });
    }

    /**
     * Asks BluetoothManager for the live state rather than trusting gatt, so an attempt still in
     * progress (gatt set, not yet connected) reports false.
     */
    public final boolean isConnected() {
        if (this.gatt == null) {
            return false;
        }
        return this.bluetoothManager.getConnectionState(this.gatt.getDevice(), BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED;
    }

    /**
     * Asks for 512 bytes; the stack may grant less, and onMtuChanged stores whatever was
     * negotiated. A null gatt or a refused request fails at once.
     */
    public final void requestMtu(final ResultCallback<Integer> callback) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mtuCallback = callback;
                if(gatt==null || !gatt.requestMtu(512)){
                    mtuCallback.onError(BluetoothErrors.mtuFailed);
                    mtuCallback = null;
                }
            }
        });
    }

    /**
     * A false return from discoverServices means the request was never queued, so the callback is
     * cleared here because onServicesDiscovered will not fire for it.
     */
    public final void discoverServices(final ResultCallback<List<BluetoothGattService>> call) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    call.onError(BluetoothErrors.bluetoothNotConnected);
                } else {
                    servicesCallback = call;
                    if(!gatt.discoverServices()){
                        call.onError(BluetoothErrors.serviceDiscoveryFailed);
                        servicesCallback = null;
                    }
                }
            }
        });
    }

    /**
     * The UUID is recorded before the request so onCharacteristicRead can tell this read's answer
     * apart; both fields are rolled back if the stack refuses the request.
     */
    public final void readCharacteristic(final ResultCallback<byte[]> call, final BluetoothGattCharacteristic characteristic) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    call.onError(BluetoothErrors.bluetoothNotConnected);
                } else {
                    readCallback = call;
                    readUuid = characteristic.getUuid().toString();
                    if (!gatt.readCharacteristic(characteristic)) {
                        call.onError(BluetoothErrors.readFailed);
                        readCallback = null;
                        readUuid = null;
                    }
                }
            }
        });
    }

    /**
     * Uses the characteristic's current write type. Length example: with mtu 23, a 21-byte value
     * fails with dataTooLong and a 20-byte one is sent.
     */
    public final void writeCharacteristic(final ResultCallback<byte[]> call, final byte[] value, final BluetoothGattCharacteristic characteristic) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    call.onError(BluetoothErrors.bluetoothNotConnected);
                } else {
                    if (value.length > (mtu - 3)) {
                        call.onError(BluetoothErrors.dataTooLong);
                    } else {
                        writeUuid = characteristic.getUuid().toString();
                        writeCallback = call;
                        characteristic.setValue(value);
                        if (!gatt.writeCharacteristic(characteristic)) {
                            call.onError(BluetoothErrors.writeFailed);
                            writeUuid = null;
                            writeCallback = null;
                        }

                    }
                }
            }
        });
    }

    /**
     * setWriteType changes the characteristic object itself, so later writeCharacteristic calls on
     * the same object keep this mode.
     */
    public final void writeCharacteristicWithMode(final ResultCallback<byte[]> call, final byte[] value, final BluetoothGattCharacteristic characteristic, final WriteMode mode) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    call.onError(BluetoothErrors.bluetoothNotConnected);
                } else {
                    if (value.length > (mtu - 3)) {
                        call.onError(BluetoothErrors.dataTooLong);
                    } else {
                        writeUuid = characteristic.getUuid().toString();
                        writeCallback = call;
                        characteristic.setValue(value);
                        characteristic.setWriteType(mode.getValue());
                        if (!gatt.writeCharacteristic(characteristic)) {
                            call.onError(BluetoothErrors.writeFailed);
                            writeUuid = null;
                            writeCallback = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Tests the property bit mask; a characteristic can report both this and PROPERTY_WRITE.
     */
    public static boolean canWriteWithoutResponse(BluetoothGattCharacteristic characteristic) {
        final int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    public static boolean supportsNotify(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    /**
     * A UUID already present in notifyCallbacks only has its callback replaced and succeeds at
     * once without touching the GATT connection again.
     */
    public final void enableNotify(final CharacteristicCallback call, final BluetoothGattCharacteristic characteristic) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    call.onError(BluetoothErrors.bluetoothNotConnected);
                } else {
                    // 1、检查是否已经开始监听了，有就直接更新通知回调
                    CharacteristicCallback callback = notifyCallbacks.get(characteristic.getUuid().toString());
                    if (callback != null) {
                        notifyCallbacks.put(characteristic.getUuid().toString(), call);
                        call.onSuccess(true);
                    } else {
                        // 2、添加回调
                        notifyCallbacks.put(characteristic.getUuid().toString(), call);
                        // 3、开启notify
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        // Only the client configuration descriptor gets the notification-enable
                        // value. Only the result of setCharacteristicNotification decides success.
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid().toString())) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                        // On failure the map entry is removed so a later enableNotify repeats the
                        // full setup instead of taking the already-enabled shortcut.
                        if (!gatt.setCharacteristicNotification(characteristic, true)) {
                            notifyCallbacks.remove(characteristic.getUuid().toString());
                            call.onError(BluetoothErrors.monitorFailed);
                        } else {
                            call.onSuccess(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * A failure status is reported whatever the UUID, while success is reported only when the UUID
     * matches writeUuid; in every case the pending write is cleared.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        if (this.writeCallback == null) {
            return;
        }
        //写入回调
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.writeCallback.onError(BluetoothErrors.writeFailed);
        } else {
            // On a UUID mismatch the pending callback is discarded below without being called.
            if (characteristic.getUuid().toString().equals(this.writeUuid)) {
                this.writeCallback.onSuccess(characteristic.getValue());
            }
        }
        this.writeUuid = null;
        this.writeCallback = null;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.i("ble","onCharacteristicChanged");
        String id = gatt.getDevice().getName();
        CharacteristicCallback callback = this.notifyCallbacks.get(characteristic.getUuid().toString());
        if (callback != null) {
            callback.onValueChanged(id, characteristic);
        }
    }

    /**
     * Mirrors onCharacteristicWrite: an error is reported for any UUID, a value only for a
     * matching readUuid, and the pending read is cleared either way.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        Log.i("ble","onCharacteristicRead："+status);
        if (this.readCallback == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.readCallback.onError(BluetoothErrors.readFailed);
        } else {
            //读取到数据
            if (this.readUuid.equals(characteristic.getUuid().toString())) {
                this.readCallback.onSuccess(characteristic.getValue());
            }
        }
        this.readCallback = null;
        this.readUuid = null;
    }

    /**
     * Because disconnect only posts its cleanup, connectCallback is still set when the check below
     * runs, so a connection that drops before completing still gets onError with the GATT status.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i("ble","onConnectionStateChange："+status+"::"+newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.notifyConnectStatus(gatt.getDevice().getName(), ConnectStatus.CONNECTED);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.disconnect();
            // Listeners receive DISCONNECTING even though the link is already down, and before the
            // posted cleanup has run.
            this.notifyConnectStatus(gatt.getDevice().getName(), ConnectStatus.DISCONNECTING);
        }
        if (this.connectCallback == null) {
            return;
        }
        // Only a transition to connected with a success status counts as success. Anything else,
        // including a disconnect before the connection finished, is reported as a failure
        // carrying the GATT status.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            this.connectCallback.onSuccess(gatt.getDevice());
        } else {
            Error error = BluetoothErrors.bluetoothConnectFailed;
            error.setStateCode(status);
            this.connectCallback.onError(error);
        }
        this.connectCallback = null;
    }

    /**
     * Any non-success discovery status is reported as bluetoothNotConnected rather than
     * serviceDiscoveryFailed.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i("ble","onServicesDiscovered："+status);
        if (this.servicesCallback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.servicesCallback.onSuccess(gatt.getServices());
        } else {
            this.servicesCallback.onError(BluetoothErrors.bluetoothNotConnected);
        }
        this.servicesCallback = null;
    }

    /**
     * The field is updated only on success, which is what raises the payload limit used by the
     * write methods.
     */
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i("ble","onMtuChanged:"+mtu+":status:"+status);
        if (mtuCallback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
            mtuCallback.onSuccess(mtu);
        } else {
            mtuCallback.onError(BluetoothErrors.mtuFailed);
        }
        this.mtuCallback = null;
    }

    /**
     * Returns the first missing permission's error in the order shown. The two classic Bluetooth
     * permissions and both location permissions are always required, while BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are checked only on Android S and later.
     */
    public final Error checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return BluetoothErrors.missingBluetoothPermissions;
        }
        if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return BluetoothErrors.missingBluetoothPermissions;
        }
        if (sdkVersion >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return BluetoothErrors.missingScanPermission;
            }
            if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return BluetoothErrors.missingBluetoothConnectPermissions;
            }
        }
        if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return BluetoothErrors.missingLocationPermission;
        }
        if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return BluetoothErrors.missingLocationPermission;
        }
        return CommonErrors.success;
    }
}
