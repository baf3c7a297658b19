package errors;

import SDK.error.Error;

/**
 *蓝牙异常
 */
public final class BluetoothErrors extends CommonErrors{

    /**蓝牙未打开*/
    public static final Error bluetoothOff = new Error(1001,"Bluetooth off");
    /**蓝牙扫描失败*/
    public static final Error bluetoothScanFailed = new Error(1002,"Bluetooth scan failed");
    /**蓝牙正在扫描中*/
    public static final Error bluetoothScanning = new Error(1003,"Bluetooth scanning");
    /**设备不支持低功耗蓝牙*/
    public static final Error lowPowerBluetoothUnsupported = new Error(1004,"Low power Bluetooth not supported");
    /**缺少蓝牙权限*/
    public static final Error missingBluetoothPermissions = new Error(1005,"Missing Bluetooth permissions");
    /**没有扫描权限*/
    public static final Error missingScanPermission = new Error(1006,"Missing scanning permission");
    /**没有定位权限*/
    public static final Error missingLocationPermission = new Error(1007,"Missing location permission");
    /**GPS没打开*/
    public static final Error gpsOff = new Error(1008,"GPS not turned on");
    /**没有蓝牙连接权限*/
    public static final Error missingBluetoothConnectPermissions = new Error(1009,"Missing Bluetooth connection permissions");
    /**蓝牙有未处理完的连接*/
    public static final Error unprocessedConnections = new Error(1010,"Bluetooth has unprocessed completed connections");
    /**蓝牙连接失败*/
    public static final Error bluetoothConnectFailed = new Error(1011, "Bluetooth connection failed");
    /**蓝牙尚未连接*/
    public static final Error bluetoothNotConnected = new Error(1012,"Bluetooth not yet connected");
    /**发现服务失败*/
    public static final Error serviceDiscoveryFailed = new Error(1013,"Failed to discover services or features");
    /**串口连接失败*/
    public static final Error serialConnectFailed = new Error(1014,"Serial port connection failed");
    /**读取失败*/
    public static final Error readFailed = new Error(1015,"Fail to read data");
    /**写入数据失败*/
    public static final Error writeFailed = new Error(1016, "Fail to write data");
    /**写入的数据长度过长*/
    public static final Error dataTooLong = new Error(1017, "The data length is too long");
    /**监听失败*/
    public static final Error monitorFailed = new Error(1018, "Failed to monitor feature value changes");
    /**修改MTU错误*/
    public static final Error mtuFailed = new Error(1019,"Failed to modify MTU");
    /**设备id或者设备mac地址异常*/
    public static final Error deviceIdOrMacError = new Error(1020,"Device ID or MAC address error");
    /**没有该设备的权限*/
    public static final Error noDevicePermission = new Error(1021,"No permission for this device");
    /**设备权限被冻结*/
    public static final Error devicePermissionsFrozen = new Error(1022,"Device permissions are frozen");
    /**设备启动时间未到*/
    public static final Error deviceStartupNotReached = new Error(1023,"The device startup time has not yet reached");
    /**设备权限已经过期*/
    public static final Error devicePermissionsExpired = new Error(1024,"Device permissions have expired");
    /**串口认证失败*/
    public static final Error serialAuthFailed = new Error(1025,"Serial authentication failed");
    /**蓝牙串口连接断开*/
    public static final Error serialDisconnected = new Error(1026,"Bluetooth serial port connection disconnected");
    /**蓝牙串口未连接*/
    public static final Error serialNotConnected = new Error(1027,"Bluetooth serial port not connected");
    /**权限不足*/
    public static final Error insufficientPermissions = new Error(1028,"Insufficient permissions, administrator permissions required");
    /**设备不支持该功能*/
    public static final Error featureUnsupported = new Error(1029,"This device does not support this feature");
    /**密码长度错误*/
    public static final Error passwordLengthInvalid = new Error(1030,"The password length must be between 6 and 12 digits");
    /**设备已存在服务器上*/
    public static final Error deviceAlreadyExists = new Error(1031, "The device already exists on the server");
    /**设备固件是最新*/
    public static final Error latestFirmware = new Error(1032, "The device has the latest firmware");
    /**设备不支持高速升级*/
    public static final Error highSpeedUpgradeUnsupported = new Error(1033, "The device does not support high-speed upgrades");
    /**权限不足，要求最高管理员权限*/
    public static final Error highestAdminPermissionsRequired = new Error(1034, "Insufficient permissions, highest administrator permissions required");


}
