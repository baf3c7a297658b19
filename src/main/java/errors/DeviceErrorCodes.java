/*
 * Builds a table from numeric device result codes to Error objects, filled once by the static
 * block when the class loads. Each entry goes through ErrorRegistry with the map key equal to its
 * code, and the codes are not consecutive, so unregistered values such as 8, 9 or 11 are absent
 * and a lookup for them gives null. Code 255 is put in directly rather than through ErrorRegistry.
 * Callers that need a fallback for unregistered codes must supply one themselves, for example
 * unknownError.
 */
package errors;

import SDK.error.Error;

import java.util.HashMap;

/**
 * 设备错误码
 */
public final class DeviceErrorCodes extends CommonErrors{

    /**
     * This constant and the table's entry for 255 share the code but are separate objects with
     * different messages, so comparing them by reference or by message does not match.
     */
    public static final Error unknownError = new Error(255,"unknown error");
    /**
     * 获取错误信息
     */

    public static final HashMap<Integer, Error> codeMessages =  new HashMap<>();

    static {
        /**成功*/
        ErrorRegistry.register(0,"SUCCESS",codeMessages,0);
        /**命令校验失败*/
        ErrorRegistry.register(1,"Command verification failed",codeMessages,1);
        /**指令执行失败*/
        ErrorRegistry.register(2,"Failed to execute instruction",codeMessages,2);
        /**存储容量已满*/
        ErrorRegistry.register(3,"Storage capacity is full",codeMessages,3);
        /**重复添加*/
        ErrorRegistry.register(4,"Repeat addition",codeMessages,4);
        /**R未进入设置状态*/
        ErrorRegistry.register(5,"RNot entering the setting state",codeMessages,5);
        /**非新设备*/
        ErrorRegistry.register(6,"Not a new device",codeMessages,6);
        /**设备已初始化*/
        ErrorRegistry.register(7,"The device has been initialized",codeMessages,7);
        /**无记录*/
        ErrorRegistry.register(10,"No record",codeMessages,10);
        /**超时*/
        ErrorRegistry.register(15,"overtime",codeMessages,15);
        /**无wifi*/
        ErrorRegistry.register(16,"No WiFi found",codeMessages,16);
        /**(wifi密码错误(wifi信息错误))*/
        ErrorRegistry.register(17,"WiFi password error (WiFi information error)",codeMessages,17);
        /**蓝牙已发送数据，但未收到响应者 命令未响应*/
        ErrorRegistry.register(19,"Bluetooth data has been sent, but no response has been received. The command did not respond",codeMessages,19);
        /**固件已是最新版本*/
        ErrorRegistry.register(20,"The firmware is already the latest version",codeMessages,20);
        /**固件升级失败*/
        ErrorRegistry.register(21,"Firmware upgrade failed",codeMessages,21);
        /**指纹生成功能失败*/
        ErrorRegistry.register(39,"Fingerprint generation feature failed",codeMessages,39);
        /**指纹合成失败*/
        ErrorRegistry.register(40,"Fingerprint synthesis failed",codeMessages,40);
        /**BLE忙,当前无法处理数据*/
        ErrorRegistry.register(43,"BLE is busy and currently unable to process data",codeMessages,43);
        /**未检测到人脸*/
        ErrorRegistry.register(49,"No face detected",codeMessages,49);
        /**人脸过高, 无法录入*/
        ErrorRegistry.register(50,"Face too high, unable to input",codeMessages,50);
        /**人脸过低, 无法录入*/
        ErrorRegistry.register(51,"Face too low to input",codeMessages,51);
        /**人脸过向左, 无法录入*/
        ErrorRegistry.register(52,"Face too far left, unable to input",codeMessages,52);
        /**人脸过向右, 无法录入*/
        ErrorRegistry.register(53,"Face too far to the right, unable to input",codeMessages,53);
        /**人脸距离过远, 无法录入*/
        ErrorRegistry.register(54,"Face distance too far, unable to input",codeMessages,54);
        /**人脸距离过近, 无法录入*/
        ErrorRegistry.register(55,"Face distance too close, unable to input",codeMessages,55);
        /**眉毛遮挡*/
        ErrorRegistry.register(56,"Eyebrow obstruction",codeMessages,56);
        /**眼睛遮挡*/
        ErrorRegistry.register(57,"Eye occlusion",codeMessages,57);
        /**脸部遮挡*/
        ErrorRegistry.register(58,"Facial occlusion",codeMessages,58);
        /**输入人脸方向错误*/
        ErrorRegistry.register(59,"Input face direction error",codeMessages,59);
        /**硬件模块异常*/
        ErrorRegistry.register(240,"Hardware module abnormality",codeMessages,240);
        /**无法处理的数据*/
        codeMessages.put(255, new Error(255L, "Unprocessable data"));

    }
}
