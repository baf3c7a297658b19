/*
 * Initializes the SDK on a background thread and reports the outcome through InitSDKCall. It
 * stores the config globally first, then fills DeviceManager's device list: online through
 * refreshAllDevice, offline by decrypting a cached JSON list from SharedPreferences with the AES
 * key and parsing it with Gson. Any non-success code clears the global config, so isInit reports
 * false, before call.fail runs; otherwise call.success runs.
 */
package SDK.sdk;

import SDK.api.callBack.InitSDKCall;
import SDK.config.Config;
import SDK.config.WitsystemSDKConfig;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.net.NetResponse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.api.ApiClient;
import app.crypto.aes.AesUtil;

import com.google.gson.JsonParseException;

import device.DeviceManager;
import device.DeviceUserListType;

import errors.CommonErrors;

import java.util.HashMap;
import java.util.List;

public final class InitSdkThread extends Thread{
    public final InitSDKCall call;
    public final WitsystemSDKConfig config;
    public InitSdkThread(WitsystemSDKConfig config, InitSDKCall call) {
        this.config = config;
        this.call = call;
    }

    @Override
    public final void run() {
        // Set first because the lines below read the Application and the AES key through
        // Config.getConfig().
        Config.setConfig(config);
        Error result;
        DeviceManager deviceManage = DeviceManager.DeviceManagerHolder.instance;
        ConnectivityManager connectivityManager = (ConnectivityManager) Config.getConfig().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        NetResponse response;
        // getActiveNetworkInfo returns null when no network is active, so that case is treated as
        // offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            result = deviceManage.refreshAllDevice();
        } else {
            // Offline: restore the device list from the encrypted local cache
            String deviceStr = Config.getConfig().getApplication().getSharedPreferences("witsystem-device-info-list-cache", Context.MODE_PRIVATE)
                    .getString("witsystem-device-key", null);

            // A missing cache entry, a failed decrypt and a list that can't be read all end as
            // code 400.
            if (deviceStr == null) {
                response = new NetResponse(400, "网络异常", "network error");
            } else {
                String dataJson = AesUtil.decrypt(Config.getConfig().getAESKey(), deviceStr);
                List<DeviceUser> devices;
                try {
                    devices = dataJson == null ? null : ApiClient.gson.fromJson(dataJson, new DeviceUserListType().getType());
                } catch (JsonParseException e) {
                    devices = null;
                }
                if (devices == null) {
                    response = new NetResponse(400, "网络异常", "network error");
                } else {
                    // Reuses the existing map when present, clearing stale entries, so the map and
                    // the list describe the same devices.
                    if (deviceManage.devicesById == null) {
                        deviceManage.devicesById = new HashMap<>();
                    } else {
                        deviceManage.devicesById.clear();
                    }
                    for (DeviceUser deviceUser : devices) {
                        // A duplicate device ID overwrites the earlier entry, so the map can hold
                        // fewer items than the list; a null device would throw
                        // NullPointerException.
                        deviceManage.devicesById.put(deviceUser.getDevice().getDeviceId(), deviceUser);
                    }
                    deviceManage.devices = devices;
                    response = new NetResponse(0, "成功", "SUCCESS");
                }
            }
            result = new Error(response.getCode(), response.getError());
        }

        // Config is cleared before fail runs, so callers see isInit as false inside the callback.
        if (result.getCode() != CommonErrors.success.getCode()) {
            Config.setConfig(null);
            call.fail(result);
        } else {
            call.success();
        }
    }
}
