/*
 * Keeps the signed-in user's devices in memory, both as a list and keyed by device id, fills them
 * from server responses and saves the list to shared preferences as AES-encrypted JSON.
 * refreshAllDevice replaces the whole set and refreshDevice swaps a single entry. Status, info,
 * supported-hardware, software-function and auth-code lookups read only the in-memory map, so they
 * give empty, default or null results until a refresh has filled it. The hex-coded model and
 * software code are decoded bit by bit, and the results are cached per code string. One shared
 * instance is reached through DeviceManagerHolder.
 */
package device;

import SDK.api.DeviceManage;
import SDK.api.parameter.DeviceOtherFunction;
import SDK.api.parameter.DeviceSoftwareInfo;
import SDK.api.parameter.DeviceStatusInfo;
import SDK.api.parameter.DeviceSupportMode;
import SDK.api.parameter.Hardware;
import SDK.api.parameter.UserAuthType;
import SDK.config.Config;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.net.NetResponse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import app.api.ApiClient;
import app.crypto.aes.AesUtil;

import errors.CommonErrors;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设备管理器的实现
 */
public final class DeviceManager implements DeviceManage {

    /**
     * 根据型号缓存支持的硬件列表
     */
    public final HashMap<String, List<Hardware>> hardwareCache = new HashMap<>();
    /**
     * 软件信息缓存
     */
    public final HashMap<String, DeviceSoftwareInfo> softwareInfoCache = new HashMap<>();
    /**
     * devices and devicesById must hold the same entries, so the refresh methods and clearAll
     * update both together. deviceList hands out this list object itself, so callers also see the
     * add and remove calls that refreshDevice later makes on it.
     */
    public List<DeviceUser> devices = new ArrayList<>();
    public HashMap<String, DeviceUser> devicesById = new HashMap<>();

    /**
     * 根据掩码选择过滤数据
     */
    public static <T> ArrayList<T> selectByMask(String mask, ArrayList<T> list) {
        // The mask is read as hex, two characters per byte, and each byte is expanded into 8
        // binary digits, most significant first. Element i of the list is kept when digit i is
        // '1'; for example, mask "A0" gives byte 0xA0, then "10100000", which keeps items 0 and 2.
        // The mask must supply at least list.size() bits, because chars is indexed up to that
        // size.
        byte[] bytes = new byte[mask.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Long.decode("0x" + mask.substring(i * 2, i * 2 + 2)).byteValue();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF turns a negative byte into 0..255, so toBinaryString gives at most 8
            // digits; %8s pads on the left with spaces, which become zeros, e.g. 0x05 gives "101"
            // and then "00000101".
            sb.append(
                    String.format("%8s", Integer.toBinaryString(bytes[i] & 0xFF)).replace(' ', '0')
            );
        }
        char[] chars = sb.toString().toCharArray();
        ArrayList<T> selected = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (chars[i] == '1') {
                selected.add(list.get(i));
            }
        }
        return selected;
    }
    @Override
    public final DeviceSoftwareInfo deviceFunctionInfo(String deviceId) {
        // An unknown id gives null here, while getDeviceStatus gives a default object instead.
        DeviceUser deviceInfo = this.devicesById.get(deviceId);
        //设备为空
        if (deviceInfo == null) {
            return null;
        }
        // Results are cached by software code, so devices that share a code share one parsed
        // DeviceSoftwareInfo object.
        String softwareCode = deviceInfo.getDevice().getSoftwareCode();
        //存在缓存结果
        DeviceSoftwareInfo deviceSoftwareInfo = this.softwareInfoCache.get(softwareCode);
        if (deviceSoftwareInfo != null) {
            return deviceSoftwareInfo;
        }
        //进行解析
        ArrayList<String> sections = new ArrayList<>();
        // Splits the code into 4-character hex groups; the length must be a multiple of 4 for the
        // last substring to succeed, and at least 13 groups (52 characters) are read below.
        for (int i = 0; i < softwareCode.length(); i += 4) {
            sections.add(softwareCode.substring(i, i + 4));
        }
        //定义所有权限类型
        ArrayList<UserAuthType> allAuthType = new ArrayList<>();
        // The order of this list is the bit order: selectByMask maps bit position i to index i, so
        // reordering these adds would change how every auth mask decodes.
        allAuthType.add(UserAuthType.Admin);
        allAuthType.add(UserAuthType.User);
        allAuthType.add(UserAuthType.Disposable);
        allAuthType.add(UserAuthType.Secure);
        allAuthType.add(UserAuthType.Time);
        allAuthType.add(UserAuthType.Cycle);
        //设备支持的模式
        ArrayList<DeviceSupportMode> allSupportModes = new ArrayList<>();
        allSupportModes.add(DeviceSupportMode.Normal);
        allSupportModes.add(DeviceSupportMode.DoNotDisturb);
        allSupportModes.add(DeviceSupportMode.NormallyOpen);
        allSupportModes.add(DeviceSupportMode.Secure);
        allSupportModes.add(DeviceSupportMode.Experience);
        // Sections 11 and 12 are joined into one 8-hex-digit mask for these three functions, so
        // only its first three bits take effect.
        ArrayList<DeviceOtherFunction> allOtherFunctions = new ArrayList<>();
        allOtherFunctions.add(DeviceOtherFunction.Ota);
        allOtherFunctions.add(DeviceOtherFunction.CloseCard);
        allOtherFunctions.add(DeviceOtherFunction.PasswordInit);
        //依次开始转换
        DeviceSoftwareInfo functionInfo = new DeviceSoftwareInfo(
                sections.get(0),
                Integer.parseInt(sections.get(1), 16),
                selectByMask(sections.get(2), allAuthType),
                Integer.parseInt(sections.get(3), 16),
                selectByMask(sections.get(4), allAuthType),
                Integer.parseInt(sections.get(5), 16),
                selectByMask(sections.get(6), allAuthType),
                Integer.parseInt(sections.get(7), 16),
                selectByMask(sections.get(8), allAuthType),
                selectByMask(sections.get(9), allSupportModes),
                Integer.parseInt(sections.get(10), 16),
                selectByMask(sections.get(11).concat(sections.get(12)), allOtherFunctions));
        // In the constructor call above, section 0 is kept as raw text, sections 1, 3, 5, 7 and 10
        // are hex numbers (e.g. "000A" gives 10), sections 2, 4, 6 and 8 are masks over the auth
        // types, and section 9 is a mask over the support modes.
        this.softwareInfoCache.put(softwareCode, functionInfo);
        return functionInfo;
    }

    @Override
    public final List<DeviceUser> deviceList() {
        return this.devices;
    }

    @Override
    public final DeviceUser getDeviceInfo(String deviceId) {
        return this.devicesById.get(deviceId);
    }

    @Override
    public final DeviceStatusInfo getDeviceStatus(String deviceId) {
        // A missing device, a device without inner data, or a missing status code each gives a
        // fresh default DeviceStatusInfo rather than null.
        DeviceUser deviceInfo = this.getDeviceInfo(deviceId);
        if (deviceInfo == null) {
            return new DeviceStatusInfo();
        }
        if (deviceInfo.getDevice() == null) {
            return new DeviceStatusInfo();
        }
        if (deviceInfo.getDevice().getStatusCode() == null) {
            return new DeviceStatusInfo();
        }
        return DeviceStatusInfo.codeToDeviceStatusInfo(deviceInfo.getDevice().getStatusCode());
    }

    @Override
    public final boolean isDeviceInfo(String deviceId) {
        if (deviceId == null) {
            return false;
        } else {
            return this.devicesById.containsKey(deviceId);
        }
    }

    @Override
    public final boolean isSupportedHardware(String deviceId, Hardware hardware) {
        if (deviceId == null) {
            return false;
        }
        // An unknown device gives an empty list, so the answer is false.
        List<Hardware> hardwares = this.supportedHardwareList(deviceId);

        return hardwares.contains(hardware);
    }

    @Override
    public final Error refreshAllDevice() {
        //执行请求获取设备列表
        NetResponse netResponse = ApiClient.request(
                "/api/v2/device/list",
                false,
                "{}"
        );
        // On a failed request the cached devices and the saved copy are left unchanged.
        if (netResponse.getCode() != CommonErrors.success.getCode()) {
            return (new Error(netResponse.getCode(), netResponse.getError()));
        }
        //定义类型
        Type type = new DeviceListType().getType();
        //获取gson解析器解析结果
        Gson gson = ApiClient.gson;
        Object data = netResponse.getData();
        // The response data may be a JSON string or an already-parsed object; an object is
        // serialized back to JSON, so both cases go through the same fromJson with the
        // List<DeviceUser> type.
        List<DeviceUser> deviceList = gson.fromJson(data instanceof String ? data.toString(): gson.toJson(data), type);
        //清空已存在的设备映射
        this.devicesById.clear();
        if (deviceList != null) {
            //临时保存
            for (DeviceUser deviceUser : deviceList) {
                this.devicesById.put(deviceUser.getDevice().getDeviceId(), deviceUser);
            }
            //记录所有
            this.devices = deviceList;
        } else {
            this.devices = new ArrayList<>();
        }
        //刷新所有设备列表,并且保存
        SharedPreferences.Editor editor = Config.getConfig().getApplication().getSharedPreferences("witsystem-device-info-list-cache", Context.MODE_PRIVATE).edit();
        // The whole list is serialized, encrypted with the configured AES key and stored under one
        // preference entry; apply writes asynchronously.
        String json = ApiClient.gson.toJson(this.devices);
        editor.putString("witsystem-device-key", AesUtil.encrypt(Config.getConfig().getAESKey(),json));
        editor.apply();
        // This path is reached only on success, so the returned Error carries the success code.
        return (new Error(netResponse.getCode(), netResponse.getError()));
    }

    @Override
    public final Error refreshDevice(String deviceId) {
        //执行请求刷新设备
        NetResponse netResponse = ApiClient.request(
                "/api/v2/device/info",
                false,
                "{\"deviceId\":" + new JsonPrimitive(String.valueOf(deviceId)).toString() + "}"
        );
        if (netResponse.getCode() != CommonErrors.success.getCode()) {
            return new Error(netResponse.getCode(), netResponse.getError());
        }
        //定义类型
        Type type = new DeviceInfoListType().getType();
        //获取gson解析器解析结果
        Gson gson = ApiClient.gson;
        Object data = netResponse.getData();
        // Data is decoded the same way as in refreshAllDevice, but the type comes from
        // DeviceInfoListType.
        List<DeviceUser> deviceList = gson.fromJson(data instanceof String ? data.toString(): gson.toJson(data),type);
        //没有结果
        if (deviceList == null || deviceList.size() == 0) {
            // An empty answer means the server no longer returns this device, so it is removed
            // from both the map and the list, and the success result is still returned.
            DeviceUser deviceUser = this.devicesById.remove(deviceId);
            if (deviceUser == null) {
                return new Error(netResponse.getCode(), netResponse.getError());
            }
            this.devices.remove(deviceUser);
            return new Error(netResponse.getCode(), netResponse.getError());
        }
        //进行注册删除
        for (DeviceUser deviceUser : deviceList) {
            // The old entry is looked up by the requested deviceId, while the new one is stored
            // under the id the response reports.
            DeviceUser oldDeviceUser = this.devicesById.remove(deviceId);
            //移除旧记录
            if (oldDeviceUser != null) { this.devices.remove(oldDeviceUser); }

            this.devicesById.put(deviceUser.getDevice().getDeviceId(), deviceUser);
            // The refreshed device is appended, so it moves to the end of the list.
            this.devices.add(deviceUser);
        }
        //同时刷新所有设备列表,并且保存
        SharedPreferences.Editor editor = Config.getConfig().getApplication().getSharedPreferences("witsystem-device-info-list-cache", Context.MODE_PRIVATE).edit();
        // The full list is saved under the same key as in refreshAllDevice, so the stored copy
        // matches memory after either refresh.
        String json = ApiClient.gson.toJson(this.devices);
        editor.putString("witsystem-device-key", AesUtil.encrypt(Config.getConfig().getAESKey(),json));
        editor.apply();
        return new Error(netResponse.getCode(), netResponse.getError());
    }

    @Override
    public final List<Hardware> supportedHardwareList(String deviceId ) {
        DeviceUser deviceInfo = this.devicesById.get(deviceId);

        if (deviceInfo == null) { return new ArrayList<>();}

        // The hardware cache is keyed by model string, so every device of one model shares the
        // decoded list.
        List<Hardware> hardwares = this.hardwareCache.get(deviceInfo.getDevice().getModel());
        if (hardwares != null) { return hardwares;}

        //没有缓存情况
        ArrayList<Hardware> list = new ArrayList<>();
        //解析型号
        String model = deviceInfo.getDevice().getModel();
        //硬件信息(首字节为长度)
        int hardwareEnd = (Integer.parseInt(model.substring(0, 2), 16) * 2) + 2;
        // The model begins with a one-byte hex length N, followed by 2N characters of hardware
        // mask; e.g. "02C000..." gives N = 2, hardwareEnd = 6 and the mask "C000".
        String hardwareMask = model.substring(2, hardwareEnd);
        //活体信息(首字节为长度),仅校验格式
        int livenessStart = hardwareEnd + 2;
        // A second length byte sits at hardwareEnd..livenessStart and gives the size of the
        // liveness block that follows it.
        int livenessEnd = (Integer.parseInt(model.substring(hardwareEnd, livenessStart), 16) * 2) + livenessStart;
        model.substring(livenessStart, livenessEnd);
        model.substring(livenessEnd);
        //存在掩码结果
        byte[] bytes = new byte[hardwareMask.length() / 2];
        // The bits are decoded exactly as in selectByMask.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Long.decode("0x" + hardwareMask.substring(i * 2, i * 2 + 2)).byteValue();
        }
        //转换为二进制
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(
                    String.format("%8s", Integer.toBinaryString(bytes[i] & 0xFF)).replace(' ', '0')
            );
        }
        char[] chars = sb.toString().toCharArray();
        //开始进行过滤
        Hardware[] allHardware = Hardware.values();
        // Bit i maps to Hardware.values()[i] in enum declaration order. The loop stops at
        // whichever is shorter, so extra bits are ignored and absent bits count as unsupported;
        // mask "C0" gives 11000000, which selects the first two constants.
        int length = allHardware.length;
        for (int i = 0; i < chars.length && i<length; i++) {
            if ('1' == chars[i]) {
                list.add(allHardware[i]);
            }
        }
        // The cached list object itself is returned on later calls, so every caller shares it.
        this.hardwareCache.put(deviceInfo.getDevice().getModel(), list);
        return list;
    }

    /**
     * Maps the stored auth type name to a small code; an unknown device or any name not in the
     * switch gives 0xf.
     */
    public final int getAuthTypeCode(String deviceId) {
        DeviceUser deviceUser = this.devicesById.get(deviceId);
        if (deviceUser == null) {
            //none
            return 0xf;//15
        }
        String type = deviceUser.getAuthType();
        switch (type) {
            case "Admin": return 0x1;
            case "User": return 0x2;
            case "Disposable": return 0x3;
            case "Cycle": return 0x4;
            case "Secure": return 0x5;
            case "DoubleAuth": return 0x6;
        }
        return 0xf;//15
    }



    /**
     * 设备管理器单例
     */
    public static final class DeviceManagerHolder {

        /**
         * The holder class is loaded only on first use, so the instance is created when
         * DeviceManagerHolder.instance is first read.
         */
        public static final DeviceManager instance = new DeviceManager();
    }



    /**
     * Empties both in-memory collections and every entry in the preference file; the hardware and
     * software caches stay, since they are keyed by model and software code rather than by device.
     */
    public final void  clearAll() {
        this.devicesById.clear();
        this.devices.clear();
        SharedPreferences.Editor editor = Config.getConfig().getApplication().getSharedPreferences("witsystem-device-info-list-cache", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }
}
