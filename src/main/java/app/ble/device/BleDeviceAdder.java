/*
 * Adds a BLE device to the user's account through a chain of asynchronous steps. A server check
 * makes sure the id is not already registered, then the code connects to a scanned device or to an
 * address derived from the id, discovers services and writes an initial command. Static helpers
 * read characteristics of the device-information service, and registerDeviceAsync posts server
 * registration, whose success writes a final command carrying the current time. Each step runs on
 * the executor or in a BLE callback and passes control on by creating the next callback object,
 * passing along the owner and the GATT services. Mutable state such as characteristic,
 * addCallback, deviceInfo, connectStatusCall and scanDevices lives on the singleton, and failures
 * call cancelAdd to drop the listener, stop scanning and disconnect.
 */
package app.ble.device;

import SDK.api.AddBleDevice;
import SDK.api.callBack.AddBleScanCall;
import SDK.api.callBack.BleDeviceCall;
import SDK.api.parameter.AddDeviceInfo;
import SDK.ble.call.ConnectStatusCall;
import SDK.ble.call.ScanCall;
import SDK.ble.entity.ConnectStatus;
import SDK.config.Config;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.net.NetResponse;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.api.ApiClient;
import app.ble.BleManager;
import callback.CharacteristicCallback;
import callback.ResultCallback;
import device.DeviceManager;
import errors.BluetoothErrors;
import errors.CommonErrors;
import errors.DeviceErrorCodes;
import app.ble.frame.Packet;
import app.ble.frame.PacketParser;
import location.Coordinates;
import location.LocationUpdater;

public final class BleDeviceAdder implements AddBleDevice {
    /**
     * Holds the same UUID value as serviceUuid, so scanning only reports devices that advertise
     * the service discoverServices later requires.
     */
    public static final ParcelUuid scanFilterUuid = ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    public final UUID systemIdCharUuid = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    public final UUID modelNumberCharUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    public final UUID firmwareCharUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    public final UUID serviceUuid = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    public final UUID writeCharUuid = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    public final UUID notifyCharUuid = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

    public ConnectStatusCall connectStatusCall;
    public BluetoothGattCharacteristic characteristic;
    public BleDeviceCall<Packet> addCallback;
    /**
     * With three threads, server calls and queued writes can overlap; addCallback and
     * characteristic are written both from these threads and from BLE callbacks.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    public AddDeviceInfo deviceInfo;
    /**
     * Payload of the first command, written by discoverServices once both required services are
     * found.
     */
    public final byte[] initBytes = {-25, 1, -24};
    public final BleManager bleConnection = BleManager.getInstance();
    /**
     * Maps the advertised device name from scan results to the device, so an add whose id equals a
     * scanned name connects to that device directly instead of by address.
     */
    public final HashMap<String, BluetoothDevice> scanDevices = new HashMap<>();
    public String secret;
    /**
     * enableLocationUpdates is posted here because requestLocationUpdates with a plain listener
     * must run on a thread that has a Looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String deviceName;
    public String userId;

    /**
     * Holder-class singleton; all the add state on the instance is shared by every caller of it.
     */
    public static final class SingletonHolder {
        public static final BleDeviceAdder instance = new BleDeviceAdder();
    }

    /**
     * Every add overload sets all three of deviceName, userId and secret, so values from a
     * previous add never carry over.
     */
    @Override
    public final void add(String name, String id, BleDeviceCall<DeviceUser> call) {
        this.deviceName = name;
        this.userId = null;
        this.secret = null;

        startAddById(id, call);
    }

    @Override
    public final void add(String id, BleDeviceCall<DeviceUser> call) {
        this.userId = null;
        this.secret = null;
        this.deviceName = null;

        startAddById(id, call);
    }

    @Override
    public final void add(String deviceId, String userId, String secret, BleDeviceCall<DeviceUser> callback) {
        this.deviceName = null;
        this.userId = userId;
        this.secret = secret;
        startAddById(deviceId, callback);
    }

    @Override
    public final void add(String name, String id, String userId, String secret, BleDeviceCall<DeviceUser> call) {
        this.deviceName = name;
        this.userId = userId;
        this.secret = secret;

        startAddById(id, call);
    }

    public final void startAddById(final String id, final BleDeviceCall<DeviceUser> call) {
        // The location lookup goes to the main thread while the existence check runs on the
        // executor; registerDevice reads the coordinates later.
        handler.postDelayed(BleDeviceAdder::enableLocationUpdates, 50);
        executor.execute(() -> checkDeviceExists(id, call));
    }

    /**
     * Asks the server whether deviceId is already registered and starts the BLE connection only
     * when the resulting error carries the success code. A non-success response is reported as it
     * is, and an existing device is reported as deviceAlreadyExists with the owning userId as the
     * message.
     */
    private void checkDeviceExists(final String deviceId, final BleDeviceCall call) {
        Error error;
        NetResponse response = ApiClient.request("/api/v2/device/is/exist", false, "{\"deviceId\":" + JSONObject.quote(deviceId) + "}");

        if (response.getCode() != 0) {
            error = new Error(response.getCode(), response.getError());
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response.getData().toString());
                if (jsonObject.getBoolean("isExistence")) {
                    String userId = jsonObject.getString("userId");
                    error = new Error(BluetoothErrors.deviceAlreadyExists.getCode(), userId);
                } else {
                    error = new Error(response.getCode(), response.getError());
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = new Error(response.getCode(), response.getError());
            }
        }

        if (error.getCode() != CommonErrors.success.getCode()) {
            call.fail(error);
            cancelAdd();
        } else {
            // Clears the cached write characteristic so that writeCommand enables notifications
            // again on this new connection.
            characteristic = null;
            final AddBleDeviceCall addBleDeviceCall = new AddBleDeviceCall(this, deviceId, call);

            BluetoothDevice device = scanDevices.get(deviceId);
            if (device == null) {
                // 设备 ID 第 5 位之后为 MAC，每两位插入冒号
                String address = deviceId.substring(5).replaceAll("(..)(?!$)", "$1:");
                bleConnection.connectByAddress(address, addBleDeviceCall);
            } else {
                bleConnection.connect(addBleDeviceCall, device);
            }
        }
    }

    /**
     * Both the custom service and the device-information service must appear in the list;
     * otherwise the add is cancelled with serviceDiscoveryFailed. It then writes initBytes, and
     * the reply goes to KeyExchangeCall.
     */
    public static void discoverServices(BleDeviceAdder owner, BluetoothDevice device, List<BluetoothGattService> services, BleDeviceCall call) {
        BluetoothGattService otaService = null;
        BluetoothGattService deviceInfoService = null;

        for (BluetoothGattService gattService : services) {
            if (gattService.getUuid().equals(owner.serviceUuid)) {
                otaService = gattService;
            } else if (gattService.getUuid().equals(owner.deviceInfoServiceUuid)) {
                deviceInfoService = gattService;
            }
        }

        if (otaService == null || deviceInfoService == null) {
            owner.cancelAdd();
            call.fail(BluetoothErrors.serviceDiscoveryFailed);
            return;
        }

        owner.writeCommand(new KeyExchangeCall(owner, device, deviceInfoService, otaService, call), otaService, owner.initBytes);
    }

    /**
     * Reads the system-ID characteristic and passes the value to a BatteryReadCall, which receives
     * only the custom service. A missing characteristic cancels the add as a discovery failure.
     */
    public static void readSystemId(BleDeviceAdder owner, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall call) {
        BluetoothGattCharacteristic systemIdChar = deviceInfoService.getCharacteristic(owner.systemIdCharUuid);
        if (systemIdChar == null) {
            owner.cancelAdd();
            call.fail(BluetoothErrors.serviceDiscoveryFailed);
        } else {
            owner.bleConnection.readCharacteristic(new BatteryReadCall(owner, device, otaService, call), systemIdChar);
        }
    }

    /**
     * Follows the same pattern as readSystemId for the model-number characteristic; ModelReadCall
     * receives the value and both services.
     */
    public static void readModelNumber(BleDeviceAdder owner, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall call) {
        BluetoothGattCharacteristic modelNumberChar = deviceInfoService.getCharacteristic(owner.modelNumberCharUuid);
        if (modelNumberChar == null) {
            owner.cancelAdd();
            call.fail(BluetoothErrors.serviceDiscoveryFailed);
        } else {
            owner.bleConnection.readCharacteristic(new ModelReadCall(owner, device, deviceInfoService, otaService, call), modelNumberChar);
        }
    }

    /**
     * Follows the same pattern for the firmware characteristic, with VersionReadCall receiving the
     * value.
     */
    public static void readFirmwareVersion(BleDeviceAdder owner, BluetoothDevice device, BluetoothGattService deviceInfoService, BluetoothGattService otaService, BleDeviceCall call) {
        BluetoothGattCharacteristic firmwareChar = deviceInfoService.getCharacteristic(owner.firmwareCharUuid);
        if (firmwareChar == null) {
            owner.cancelAdd();
            call.fail(BluetoothErrors.serviceDiscoveryFailed);
        } else {
            owner.bleConnection.readCharacteristic(new VersionReadCall(owner, device, deviceInfoService, otaService, call), firmwareChar);
        }
    }

    /**
     * Moves registration off the caller's thread because registerDevice blocks on a network
     * request.
     */
    public final void registerDeviceAsync(BleDeviceCall call, BluetoothDevice device, BluetoothGattService otaService) {
        executor.execute(() -> registerDevice(call, device, otaService));
    }

    /**
     * Reads deviceInfo, which is not set in this class, so a non-null value must already be in
     * place. It adds the name and coordinates, posts the result to the server, and on success
     * writes the time command, whose reply goes to AddDeviceCallback.
     */
    private void registerDevice(BleDeviceCall call, BluetoothDevice device, BluetoothGattService otaService) {
        DeviceManager manager = DeviceManager.DeviceManagerHolder.instance;
        List<DeviceUser> deviceList = manager.devices;
        String deviceName = this.deviceName;
        if (deviceName == null) {
            // The default name counts the known devices: with 3 devices it becomes "Smart Device
            // 3", and with no list it is "Smart Device " with a trailing space.
            String posString = deviceList == null ? "" : String.valueOf(manager.devices.size());
            deviceName = "Smart Device " + posString;
        }

        deviceInfo.setDeviceName(deviceName);
        // These come from the holder that enableLocationUpdates fills; if no fix has arrived yet,
        // they are whatever values the holder held before.
        deviceInfo.setLatitude(Coordinates.CoordinatesHolder.instance.latitude);
        deviceInfo.setLongitude(Coordinates.CoordinatesHolder.instance.longitude);

        NetResponse response = ApiClient.request("/api/v2/device/add", true, ApiClient.gson.toJson(deviceInfo));
        Error error = new Error(response.getCode(), response.getError());

        if (error.getCode() != CommonErrors.success.code) {
            cancelAdd();
            call.fail(error);
        } else {
            // Refreshes the local copy so that AddDeviceCallback.success can fetch the new
            // DeviceUser from DeviceManager.
            manager.refreshDevice(deviceInfo.getDeviceId());
            long timestamp = System.currentTimeMillis() / 1000;
            TimeZone timeZone = TimeZone.getDefault();
            int offsetMillis = timeZone.getOffset(System.currentTimeMillis());
            int offsetSeconds = offsetMillis / 1000;
            // Shifts wall-clock seconds by the zone offset. At timestamp 1700000000 in a UTC+8
            // zone, the offset of 28800 gives 1700028800. Daylight saving time is included because
            // the offset is taken for the current instant.
            long timezone = offsetSeconds + timestamp;

            Packet packet = new Packet();
            packet.marker = 0xe7;
            packet.subCode = 0x02;

            // Each value becomes at least eight uppercase hex digits, so the payload is 16
            // characters while both fit in 32 bits; for example, 1700000000 formats as 6553F100.
            String timestampHex = String.format("%08X", timestamp);
            String timezoneHex = String.format("%08X", timezone);
            packet.setPayloadHex(timestampHex + timezoneHex);

            byte[] data = packet.toBytes();
            writeCommand(new AddDeviceCallback(this, device, call), otaService, data);
        }
    }

    /**
     * Queues a command write on the executor and sets addCallback, so the next notification or
     * write error goes to this step's callback. On the first write of a connection it also looks
     * up the write and notify characteristics, enables notifications and waits 150 ms. Later
     * writes reuse the cached characteristic until cancelAdd or checkDeviceExists clears it.
     */
    public final void writeCommand(BleDeviceCall call, BluetoothGattService service, byte[] bytes) {
        executor.execute(() -> {
            addCallback = call;
            if (characteristic == null) {
                characteristic = service.getCharacteristic(writeCharUuid);
                BluetoothGattCharacteristic notifyChar = service.getCharacteristic(notifyCharUuid);
                // If either characteristic is missing, the add ends; characteristic may still hold
                // the write characteristic at this point, but cancelAdd resets it to null.
                if (characteristic == null || notifyChar == null) {
                    cancelAdd();
                    BleDeviceCall bleDeviceCall = addCallback;
                    if (bleDeviceCall != null) {
                        bleDeviceCall.fail(BluetoothErrors.serviceDiscoveryFailed);
                    }
                    return;
                }

                bleConnection.enableNotify(new CharacteristicCallback() {
                    @Override
                    public void onSuccess(Boolean o) {
                    }

                    @Override
                    public void onError(Error error) {
                        cancelAdd();
                        if (addCallback != null) {
                            addCallback.fail(error);
                        }
                    }

                    @Override
                    public void onValueChanged(String address, BluetoothGattCharacteristic characteristic) {
                        // Command replies arrive here rather than through the write callback; an
                        // unparseable value is ignored and the step keeps waiting.
                        Packet packet = PacketParser.parse(characteristic.getValue());
                        if (packet == null)
                            return;

                        if (packet.errorCode != 0) {
                            cancelAdd();
                            if (addCallback != null) {
                                // Maps the device's error code to a known Error, falling back to
                                // unknownError for codes that are not listed.
                                Error error = DeviceErrorCodes.codeMessages.get(packet.errorCode);
                                if (error != null)
                                    addCallback.fail(error);
                                else
                                    addCallback.fail(DeviceErrorCodes.unknownError);
                            }
                        } else {
                            if (addCallback != null) {
                                addCallback.success(packet);
                            }
                        }
                    }
                }, notifyChar);

                try {
                    // Gives the notification subscription 150 ms to take effect before the first
                    // write, because the reply to that write arrives only through it.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interruption aborts the task with an unchecked exception, and nothing is
                    // reported to addCallback.
                    throw new RuntimeException(e);
                }
            }

            // A successful write needs no action because the outcome arrives as a notification; a
            // write error cancels the add.
            bleConnection.writeCharacteristic(new ResultCallback<byte[]>() {
                @Override
                public void onSuccess(byte[] data) {
                }

                @Override
                public void onError(Error e) {
                    cancelAdd();
                    if (addCallback != null) {
                        addCallback.fail(e);
                    }
                }
            }, bytes, characteristic);
        });
    }

    @Override
    public final void scan(AddBleScanCall callback) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(scanFilterUuid).build();
        scanFilters.add(scanFilter);

        // Each result is keyed by its advertised name and forwarded with its RSSI and raw record
        // bytes; a scan failure also cancels any add in progress.
        ScanCall scanCall = new ScanCall() {
            @Override
            public void fail(Error error) {
                cancelAdd();
                callback.fail(error);
            }

            @Override
            public void scanResult(ScanResult result) {
                scanDevices.put(result.getScanRecord().getDeviceName(), result.getDevice());
                callback.scanResult(result.getScanRecord().getDeviceName(), result.getRssi(), result.getScanRecord().getBytes());
            }
        };
        bleConnection.startScanAsync(scanCall, scanFilters);
    }

    @Override
    public final void stopScan() {
        bleConnection.stopScan();
    }

    /**
     * Tears down an add: drops the status listener, stops any scan, disconnects, and clears the
     * cached characteristic so the next add enables notifications again. It is called on failure
     * paths and after a successful add.
     */
    @Override
    public final void cancelAdd() {
        ConnectStatusCall listener = connectStatusCall;
        if (listener != null) {
            bleConnection.connectStatusListeners.remove(listener);
        }
        bleConnection.stopScan();
        bleConnection.disconnect();
        characteristic = null;
    }

    /**
     * Replaces any previous status listener so only the newest one stays registered; only the
     * DISCONNECTING status fails the add, with serialDisconnected.
     */
    public final void listenConnectionStatus(BleDeviceCall<DeviceUser> call) {
        ConnectStatusCall connectStatusCall = this.connectStatusCall;
        if (connectStatusCall != null) {
            bleConnection.connectStatusListeners.remove(connectStatusCall);
        }
        ConnectStatusCall statusCallback = (address, status) -> {
            Log.i("AddBleDevice", "bleConnectionStatus: " + status);
            if (status == ConnectStatus.DISCONNECTING) {
                cancelAdd();
                call.fail(BluetoothErrors.serialDisconnected);
            }
        };
        this.connectStatusCall = statusCallback;
        bleConnection.connectStatusListeners.add(statusCallback);
    }

    public static void enableLocationUpdates() {
        // The SDK may have been uninitialised in the 50 ms since the add started.
        if (Config.getConfig() == null) {
            return;
        }
        Coordinates locationHolder = Coordinates.CoordinatesHolder.instance;
        LocationManager locationManager = (LocationManager) Config.getConfig().getApplication().getSystemService(Context.LOCATION_SERVICE);

        // Seeds the holder from the network provider's last known fix, which may be null, then
        // requests updates through LocationUpdater no more often than 6000 ms and 10 m apart.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            locationHolder.latitude = location.getLatitude();
            locationHolder.longitude = location.getLongitude();
        }

        // Needs location permission at runtime; without it, these LocationManager calls throw
        // SecurityException on the main thread.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 6000, 10.0f, new LocationUpdater(locationManager));
    }
}
