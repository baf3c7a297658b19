package SDK.api;

import SDK.api.callBack.InitSDKCall;
import SDK.config.WitsystemSDKConfig;

/**
 * Entry point. Use the three managers only after initSDK reports success. unInitSDK releases what
 * initSDK set up.
 */
public interface WitsystemSDKV2 {

    /**
     * 配置SDK
     *
     * @param config   配置类
     * @param callback 配置完成回调、返回成功可以调用相关方法
     */
    void initSDK(WitsystemSDKConfig config, InitSDKCall callback);

    /**
     * 是否已经初始化
     *
     * @return 是否已经初始化
     */
    boolean isInit();

    /**
     * 释放SDK资源
     */
    void unInitSDK();

    /**
     * 蓝牙设备管理
     */
    DeviceManage getDeviceManage();

    /**
     * 添加蓝牙设备
     */
    AddBleDevice getAddBleDevice();

    /**
     * 连接蓝牙设备
     */
    BleDevice getBleDevice();

}
