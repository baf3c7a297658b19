/*
 * Posts lock records and expand-info entries to the server API as JSON built from a map. Open-door
 * results go to one record endpoint, and the async variants queue that call on a shared six-thread
 * pool. Expand-info adds and deletes return the server's code and error as an Error.
 */
package app.record;

import SDK.api.parameter.LockExpandInfoType;
import SDK.api.parameter.UserAuthType;
import SDK.error.Error;
import SDK.net.NetResponse;

import app.api.ApiClient;
import device.DeviceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 记录上传
public final class RecordUploader {
    /**
     * The async record methods share this pool; it is fixed in size, so extra tasks wait in its
     * queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(6);

    // 开门记录
    public static void postSuccessRecord(String deviceId, Integer battery, final Long occurTime) {
        final Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("results", "Success");

        if (battery != null) {
            params.put("battery", battery);
            // A reported battery level is also stored on the cached device info.
            DeviceManager.DeviceManagerHolder.instance.getDeviceInfo(deviceId).getDevice().setBattery(battery);
        }

        params.put("event", "01");
        params.put("occurTime", occurTime);
        // Mode is "3" followed by the auth type code in hex, e.g. code 10 gives "3A".
        params.put("mode", "3" + String.format("%X", DeviceManager.DeviceManagerHolder.instance.getAuthTypeCode(deviceId)));
        // The response is not read, so a failed post goes unreported.
        ApiClient.request("/api/v2/device/slock/add/record", false, ApiClient.gson.toJson(params));
    }

    // 异步开门记录
    public static void postSuccessRecordAsync(final String deviceId, Integer battery, final Long occurTime) {
        // execute returns at once, and the caller gets no result.
        executor.execute(() -> {
            postSuccessRecord(deviceId, battery, occurTime);
        });
    }

    // 失败异步开门记录
    public static void postFailRecordAsync(final String deviceId, final Long occurTime, final Long errCode, final String errMsg) {
        executor.execute(() -> {postFailRecord(deviceId, occurTime, errCode, errMsg);});
    }

    // 失败开门记录
    public static void postFailRecord(String deviceId, Long occurTime, Long errCode, String errMsg) {
        final Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("results", "Fail");
        params.put("occurTime", occurTime);
        params.put("errCode", errCode);
        params.put("event", "01");
        params.put("errMsg", errMsg);
        // Unlike the success record, no battery is sent.
        params.put("mode", "3" + String.format("%X", DeviceManager.DeviceManagerHolder.instance.getAuthTypeCode(deviceId)));
        ApiClient.request("/api/v2/device/slock/add/record", false, ApiClient.gson.toJson(params));
    }

    // 添加一条网络拓展信息
    public static Error addExpandInfo(String deviceId, UserAuthType authType, Long startDate, Long endDate, LockExpandInfoType type,
                                       String data, String name, String uid) {
        // 保存拓展信息  添加用户与特征的对应关系
        final Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // authType and type must be non-null because their enum names are sent.
        params.put("authType", authType.name());
        params.put("type", type.name());
        // Null data, startDate and endDate are left out of the request rather than sent as null.
        if (data != null) {
            params.put("data", data);
        }
        if (startDate != null) {
            params.put("startDate", startDate);
        }
        if (endDate != null) {
            params.put("endDate", endDate);
        }
        // A null name falls back to uid.
        params.put("name", name == null ? uid : name);
        params.put("uid", uid);
        params.put("freeze", false);

        final NetResponse netResponse = ApiClient.request("/api/v2/device/slock/add/expand/info", false, ApiClient.gson.toJson(params));
        // Callers compare this Error's code with the common success code to tell whether the add
        // worked.
        return new Error(netResponse.getCode(), netResponse.getError());
    }

    // 删除一条网络拓展信息
    public static Error deleteExpandInfo(String deviceAddress, LockExpandInfoType type, String uid) {
        final Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceAddress);
        params.put("type", type.name());
        params.put("uid", uid);
        final NetResponse netResponse = ApiClient.request("/api/v2/device/slock/delete/expand/info", false, ApiClient.gson.toJson(params));
        return new Error(netResponse.getCode(), netResponse.getError());
    }
}
