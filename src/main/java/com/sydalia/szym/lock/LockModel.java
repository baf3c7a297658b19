/*
 * Exposes lock SDK operations to React Native JavaScript under the module name LockModel: SDK init
 * and teardown, the device list, unlocking, scanning for addable devices and adding one. Each
 * operation calls the shared SDK instance and reports back asynchronously by emitting a named
 * device event with a map of string fields, and addDevice also settles a promise. Every map
 * carries err "0" on success and on failure alike, so JavaScript tells outcomes apart by event
 * name and reads code, stateCode and msg on failures.
 */
package com.sydalia.szym.lock;

import SDK.api.WitsystemSDKV2;
import SDK.api.callBack.AddBleScanCall;
import SDK.api.callBack.BleDeviceCall;
import SDK.api.callBack.InitSDKCall;
import SDK.config.WitsystemSDKConfig;
import SDK.error.Error;
import SDK.modles.DeviceUser;
import SDK.sdk.WitsystemSDKV2Impl;

import android.util.Log;

import app.api.ApiClient;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.util.List;

/**
 * 智能锁Modal
 */
public class LockModel extends ReactContextBaseJavaModule {
    private WitsystemSDKV2 sdk;
    private ReactApplicationContext reactContext;

    /**
     * Wraps the shared WitsystemSDKV2Impl singleton, so every instance of this module drives the
     * same SDK state.
     */
    public LockModel(ReactApplicationContext reactContext) {
        super();
        // super() receives no context, so the module keeps its own reference for emitting events.
        this.reactContext = reactContext;
        sdk = WitsystemSDKV2Impl.getInstance();
    }

    /**
     * 初始化
     */
    @ReactMethod
    public void initSDK(String serverUrl, String account, String token) {
        // Set before SDK init so that ApiClient's own requests go to the same server as the SDK
        // config.
        ApiClient.serverUrl = serverUrl;
        // getCurrentActivity() returns null when no activity is attached, and building the config
        // then throws NullPointerException before init starts.
        WitsystemSDKConfig config = new WitsystemSDKConfig(
                "YOUR_APP_ID",
                "YOUR_APP_SECRET",
                serverUrl,
                account,
                token,
                reactContext.getCurrentActivity().getApplication()
        );

        // Init reports only through the unlockInitSucceeded and unlockInitFail events.
        sdk.initSDK(config, new InitSDKCall() {
            @Override
            public void success() {
                Log.d("LOCKMODEL", "初始化成功");
                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("msg","初始化成功");
                sendTransMisson(reactContext, "unlockInitSucceeded", params);
            }

            @Override
            public void fail(Error e) {
                Log.d("LOCKMODEL", "初始化失败");
                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("msg", e.getError());
                params.putString("code", e.getCode() + "");
                params.putString("stateCode", e.getStateCode() + "");
                sendTransMisson(reactContext, "unlockInitFail", params);
            }
        });

    }

    /**
     * 注铣
     */
    @ReactMethod
    public void unInitSDK() {
        // Tears down SDK state that every LockModel instance shares.
        sdk.unInitSDK();
    }

    /**
     * 我的设备列表
     */
    @ReactMethod
    public void getDeviceList() {
        // Emits the SDK's current list as a JSON string under devices; Gson turns a null list into
        // the string "null".
        List<DeviceUser> list = sdk.getDeviceManage().deviceList();
        WritableMap params = new WritableNativeMap();
        params.putString("err","0");
        params.putString("devices",new Gson().toJson(list));
        sendTransMisson(reactContext, "foundDevices", params);
    }

    /**
     * 开锁
     * 输出 错误 msg 给前端
     */
    @ReactMethod
    public void unlockDevice(final String deviceId) {
        // The SDK reports the battery level on success. The connection is dropped in both outcomes
        // before the event is sent, and deviceId is echoed so JavaScript can match the reply.
        sdk.getBleDevice().connect(deviceId, true, new BleDeviceCall<Integer>() {
            @Override
            public void success(Integer battery) {
                sdk.getBleDevice().disconnect();

                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("msg","开锁成功");
                params.putString("deviceId",deviceId);
                // putInt unboxes battery, so a null value would throw NullPointerException inside
                // this callback.
                params.putInt("battery",battery);
                sendTransMisson(reactContext, "unlockDoneSucceeded", params);
            }

            @Override
            public void fail(Error error) {
                sdk.getBleDevice().disconnect();

                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("deviceId",deviceId);
                params.putString("msg", error.getError());
                params.putString("code", error.getCode() + "");
                params.putString("stateCode", error.getStateCode() + "");
                sendTransMisson(reactContext, "unlockDoneFailed", params);
            }
        });
    }

    @ReactMethod
    public void disconnect() {
        sdk.getBleDevice().disconnect();
    }

    /**
     * 查找可添加的设备列表
     * 通知前端 有可用的 设备
     */
    @ReactMethod
    public void foundAddDevice() {
        // Only the first result is reported, because the scan stops right after foundAddDevice is
        // emitted; a failure stops it too.
        sdk.getAddBleDevice().scan(new AddBleScanCall() {
            @Override
            public void scanResult(String deviceId, int rssi, byte[] bytes) {
                Log.i("LOCKMODEL", "fail: 扫描可以添加设备的结果" + deviceId + "::" + rssi);

                // 扫描可以添加的设备
                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("deviceId",deviceId);
                sendTransMisson(reactContext, "foundAddDevice", params);

                sdk.getAddBleDevice().stopScan();
            }

            @Override
            public void fail(Error error) {
                // 通知前端 系统错误了
                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("msg", error.getError());
                params.putString("code", error.getCode() + "");
                params.putString("stateCode", error.getStateCode() + "");
                sendTransMisson(reactContext, "foundAddDeviceFailed", params);

                sdk.getAddBleDevice().stopScan();
            }
        });
    }

    /**
     * 停止搜索设备
     */
    @ReactMethod
    public void stopAddScan() {
        sdk.getAddBleDevice().stopScan();
    }

    /**
     * 添加新设备
     */
    @ReactMethod
    public void addDevice(String name, String deviceId, final Promise promise) {
        // The result is reported through the "addDeviceSucceeded" and "addDeviceFailed" events,
        // with the device serialized as a JSON string, and settles the promise the same way.
        sdk.getAddBleDevice().add(name, deviceId, new BleDeviceCall<DeviceUser>() {
            @Override
            public void success(DeviceUser deviceUser) {
                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                String device = new Gson().toJson(deviceUser);
                params.putString("device",device);
                sendTransMisson(reactContext, "addDeviceSucceeded", params);
                // The promise resolves with the same JSON string as the event and rejects with the
                // error code, as a string, as its code.
                promise.resolve(device);
            }

            @Override
            public void fail(Error error) {
                WritableMap params = new WritableNativeMap();
                params.putString("err","0");
                params.putString("msg", error.getError());
                params.putString("code", error.getCode() + "");
                params.putString("stateCode", error.getStateCode() + "");
                sendTransMisson(reactContext, "addDeviceFailed", params);
                promise.reject(error.getCode() + "", error.getError());
            }
        });
    }

    /**
     * 发送消息
     */
    public void sendTransMisson(ReactContext reactContext, String eventName, WritableMap params) {
        // Emits through React Native's device event emitter; JavaScript listeners subscribe by
        // eventName and receive params as an object.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up as NativeModules.LockModel.
        return "LockModel";
    }
}
