/*
 * Singleton entry point for the SDK. initSDK returns at once and finishes on an InitSdkThread. The
 * getters hand out shared singletons only while Config holds a config, and return null otherwise.
 */
package SDK.sdk;

import SDK.api.AddBleDevice;
import SDK.api.BleDevice;
import SDK.api.DeviceManage;
import SDK.api.WitsystemSDKV2;
import SDK.api.callBack.InitSDKCall;
import SDK.config.Config;
import SDK.config.WitsystemSDKConfig;

import app.ble.device.BleDeviceAdder;
import app.ble.device.BleDeviceImpl;

import device.DeviceManager;

public class WitsystemSDKV2Impl implements WitsystemSDKV2{
    /**
     * The holder class creates the single instance lazily and thread-safely on the first
     * getInstance call.
     */
    public static final class InstanceHolder {
       public static final WitsystemSDKV2Impl instance = new WitsystemSDKV2Impl();
    }
    public static WitsystemSDKV2 getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public final void initSDK(WitsystemSDKConfig config, final InitSDKCall call) {
        // Runs off the calling thread; the result arrives only through call, and isInit may
        // already be true while the thread is still loading devices.
        InitSdkThread initSdkThread = new InitSdkThread(config,call);
        initSdkThread.start();
    }

    @Override
    public final void unInitSDK() {
        if (!isInit()) return;
        // Config is cleared last: clearAll and the BLE teardown still read it.
        DeviceManager.DeviceManagerHolder.instance.clearAll();
        BleDeviceImpl bleDevice = BleDeviceImpl.InstanceHolder.instance;
        bleDevice.disconnect();
        bleDevice.cancelConnectChange();
        Config.setConfig(null);
    }

    @Override
    public final BleDevice getBleDevice() {
        return isInit() ? BleDeviceImpl.InstanceHolder.instance : null;
    }

    @Override
    public final AddBleDevice getAddBleDevice() {
        return isInit() ? BleDeviceAdder.SingletonHolder.instance : null;
    }

    @Override
    public final DeviceManage  getDeviceManage() {
        return isInit() ? DeviceManager.DeviceManagerHolder.instance : null;
    }

    @Override
    public final boolean isInit(){
        return Config.getConfig() != null;
    }
}
