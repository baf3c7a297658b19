package SDK.api;

import SDK.api.callBack.BleDeviceCall;
import SDK.api.callBack.BleDeviceScanCall;
import SDK.api.parameter.CommandRepeatArray;
import SDK.api.parameter.DeviceRecord;
import SDK.api.parameter.DeviceStatusInfo;
import SDK.api.parameter.FirmwareUpdate;
import SDK.ble.call.ConnectStatusCall;
import SDK.ble.entity.WriteMode;

import java.util.List;

/**
 * One interface for a single lock: connection, adding, deleting, freezing and unfreezing
 * credentials, settings, firmware and records.
 */
public interface BleDevice {

    /**
     * 扫描并连接蓝牙设备
     *
     * @param callBack 扫描蓝牙设备回调
     */
    void scanConnect(BleDeviceScanCall callBack);

    /**
     * 停止扫描
     */
    void stopScan();

    /**
     * 连接指定的蓝牙设备不扫描直接连接
     *
     * @param mac        设备mac地址
     * @param reconnect  是否重连
     * @param callBack 连接设备回调
     */
    void connect(String mac, boolean reconnect, BleDeviceCall<Integer> callBack);

    /**
     * 断开蓝牙连接
     */
    void disconnect();

    /**
     * 判断指定设备是否连接上
     *
     * @return 结果
     */
    boolean isConnect();

    /**
     * 删除设备中的密码（物理、临时密码）
     *
     * @param password 密码
     * @param callBack 删除设备密码回调
     */
    void deletePassword(String password, BleDeviceCall<String> callBack);

    /**
     * 删除设备中的IC卡
     *
     * @param cardNo   卡号
     * @param callBack 删除卡回调
     */
    void deleteCard(String cardNo, BleDeviceCall<String> callBack);

    /**
     * 删除设备中的指纹
     *
     * @param markId   指纹Id
     * @param callBack 删除指纹回调
     */
    void deleteMark(String markId, BleDeviceCall<String> callBack);

    /**
     * 删除设备中的人脸
     *
     * @param faceId   人脸Id
     * @param callBack 删除人脸回调
     */
    void deleteFace(String faceId, BleDeviceCall<String> callBack);

    /**
     * 初始化设备
     *
     * @param callBack 初始化设备信息回调
     */
    void deleteAndInitDevice(BleDeviceCall<Boolean> callBack);

    /**
     * 冻结卡
     *
     * @param cardNo   卡号
     * @param callBack 冻结指定卡片回调
     */
    void freezeCard(String cardNo, BleDeviceCall<String> callBack);

    /**
     * 冻结指纹
     *
     * @param markId   指纹Id（一般时是扫描到的）
     * @param callBack 冻结指定指纹回调
     */
    void freezeMark(String markId, BleDeviceCall<String> callBack);

    /**
     * 冻结人脸
     *
     * @param faceId   人脸Id（一般时是扫描到的）
     * @param callBack 冻结指定人脸回调
     */
    void freezeFace(String faceId, BleDeviceCall<String> callBack);

    /**
     * 冻结密码
     *
     * @param password 密码
     * @param callBack 冻结指定密码回调
     */
    void freezePassword(String password, BleDeviceCall<String> callBack);

    /**
     * 解冻卡
     *
     * @param cardNo   卡号
     * @param callBack 解冻指定卡片回调
     */
    void unfreezeCard(String cardNo, BleDeviceCall<String> callBack);

    /**
     * 解冻指纹
     *
     * @param markId   指纹Id（一般时是扫描到的）
     * @param callBack 解冻指定指纹回调
     */
    void unfreezeMark(String markId, BleDeviceCall<String> callBack);

    /**
     * 解冻人脸
     *
     * @param faceId   人脸Id（一般时是扫描到的）
     * @param callBack 解冻指定人脸回调
     */
    void unfreezeFace(String faceId, BleDeviceCall<String> callBack);

    /**
     * 解冻密码
     *
     * @param password 密码
     * @param callBack 解冻指定密码回调
     */
    void unfreezePassword(String password, BleDeviceCall<String> callBack);

    /**
     * 添加设备管理员密码
     *
     * @param userUID  用户uid
     * @param callBack 返回随机生成的密码
     */
    void addAdminPassword(String userUID, BleDeviceCall<String> callBack);

    /**
     * 添加设备管理员密码
     *
     * @param userUID  用户uid
     * @param password 设置指定密码
     * @param callBack 返回成功的密码
     */
    void addAdminPassword(String userUID, String password, BleDeviceCall<String> callBack);

    /**
     * 添加用户密码
     *
     * @param userName   用户名称
     * @param userUID    用户uid
     * @param passwordId 密码id
     * @param callBack   返回随机生成的密码
     */
    void addUserPassword(String userName, long userUID, long passwordId, BleDeviceCall<String> callBack);

    /**
     * 取消添加密码
     */
    void cancelAddPassword();

    /**
     * 添加密码
     *
     * @param userName   用户名称
     * @param password   密码
     * @param userUID    用户uid
     * @param passwordId 密码id
     * @param callBack   返回成功的密码
     */
    void addUserPassword(String userName, String password, long userUID, long passwordId, BleDeviceCall<String> callBack);

    /**
     * 添加安全密码
     *
     * @param userUID  用户uid
     * @param callBack 返回随机生成的密码
     */
    void addSecurePassword(String userUID, BleDeviceCall<String> callBack);

    /**
     * 添加安全密码
     *
     * @param userUID  用户uid
     * @param password 指定好的密码
     * @param callBack 返回成功的密码
     */
    void addSecurePassword(String userUID, String password, BleDeviceCall<String> callBack);

    /**
     * 添加周期密码
     *
     * @param userUID       用户uid
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      返回成功的密码
     */
    void addCyclePassword(String userUID, long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加周期密码
     *
     * @param userUID       用户uid
     * @param password      指定密码
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      返回成功的密码
     */
    void addCyclePassword(String userUID, String password, long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加一次性密码
     *
     * @param userUID   用户uid
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param callBack  返回随机生成的密码
     */
    void addDisposablePassword(String userUID, long startTime, long endTime, BleDeviceCall<String> callBack);

    /**
     * 添加一次性密码
     *
     * @param userUID   用户uid
     * @param password  指定密码
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param callBack  返回成功的密码
     */
    void addDisposablePassword(String userUID, String password, long startTime, long endTime, BleDeviceCall<String> callBack);

    /**
     * 添加管理员指纹
     *
     * @param callBack 添加管理员指纹回调
     */
    void addAdminMark(BleDeviceCall<String> callBack);

    /**
     * 添加管理员指纹
     *
     * @param markId   指纹Id
     * @param callBack 添加管理员指纹回调
     */
    void addAdminMark(String markId, BleDeviceCall<String> callBack);

    /**
     * 添加用户指纹
     *
     * @param userUID  用户uid
     * @param markId   指纹Id
     * @param callBack 添加用户指纹回调
     */
    void addUserMark(long userUID, long markId, BleDeviceCall<String> callBack);

    /**
     * 添加用户指纹
     *
     * @param userName 用户名称
     * @param userUID  用户uid
     * @param markId   指纹Id
     * @param callBack 添加用户指纹回调
     */
    void addUserMark(String userName, long userUID, long markId, BleDeviceCall<String> callBack);

    /**
     * 取消添加指纹
     */
    void cancelAddMark();

    /**
     * 添加安全指纹
     *
     * @param callBack 添加安全指纹回调
     */
    void addSecureMark(BleDeviceCall<String> callBack);

    /**
     * 添加安全指纹
     *
     * @param userUID  用户uid
     * @param callBack 添加安全指纹回调
     */
    void addSecureMark(String userUID, BleDeviceCall<String> callBack);

    /**
     * 添加周期性指纹
     *
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      添加指纹回调
     */
    void addCycleMark(long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加周期性指纹
     *
     * @param userUID       用户uid
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      添加指纹回调
     */
    void addCycleMark(String userUID, long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加管理员人脸
     *
     * @param callBack 添加管理员人脸回调
     */
    void addAdminFace(BleDeviceCall<String> callBack);

    /**
     * 添加管理员人脸
     *
     * @param faceId   人脸Id
     * @param callBack 添加管理员人脸回调
     */
    void addAdminFace(String faceId, BleDeviceCall<String> callBack);

    /**
     * 添加用户人脸
     *
     * @param userUID  用户uid
     * @param faceId   人脸Id
     * @param callBack 添加用户人脸回调
     */
    void addUserFace(long userUID, long faceId, BleDeviceCall<String> callBack);

    /**
     * 添加用户人脸
     *
     * @param userName 用户名
     * @param userUID  用户uid
     * @param faceId   人脸Id
     * @param callBack 添加用户人脸回调
     */
    void addUserFace(String userName, long userUID, long faceId, BleDeviceCall<String> callBack);

    /**
     * 取消添加人脸
     */
    void cancelAddFace();

    /**
     * 添加安全人脸
     *
     * @param callBack 添加安全人脸回调
     */
    void addSecureFace(BleDeviceCall<String> callBack);

    /**
     * 添加安全人脸
     *
     * @param userUID  用户uid
     * @param callBack 添加安全人脸回调
     */
    void addSecureFace(String userUID, BleDeviceCall<String> callBack);

    /**
     * 添加周期性人脸
     *
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      添加人脸回调
     */
    void addCycleFace(long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加周期性人脸
     *
     * @param userUID       用户uid
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      添加人脸回调
     */
    void addCycleFace(String userUID, long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加管理员卡
     *
     * @param callBack 添加管理员卡回调
     */
    void addAdminCard(BleDeviceCall<String> callBack);

    /**
     * 添加管理员卡
     *
     * @param cardId   指定卡Id
     * @param callBack 添加管理员卡回调
     */
    void addAdminCard(String cardId, BleDeviceCall<String> callBack);

    /**
     * 添加用户卡
     *
     * @param userId   用户Id
     * @param cardId   卡id
     * @param callBack 添加用户卡回调
     */
    void addUserCard(long userId, long cardId, BleDeviceCall<String> callBack);

    /**
     * 添加用户卡
     *
     * @param userName 用户名
     * @param userId   用户Id
     * @param cardId   卡id
     * @param callBack 添加用户卡回调
     */
    void addUserCard(String userName, long userId, long cardId, BleDeviceCall<String> callBack);

    /**
     * 取消添加卡
     */
    void cancelAddCard();

    /**
     * 添加安全卡
     *
     * @param callBack 添加安全卡回调
     */
    void addSecureCard(BleDeviceCall<String> callBack);

    /**
     * 添加安全卡
     *
     * @param userUID  用户uid
     * @param callBack 添加安全卡回调
     */
    void addSecureCard(String userUID, BleDeviceCall<String> callBack);

    /**
     * 添加周期性卡
     *
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      添加卡回调
     */
    void addCycleCard(long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 添加周期性卡
     *
     * @param userId        用户Id
     * @param startTime     开始时间
     * @param endTime       结束时间
     * @param repeatDevices 重复性设备列表
     * @param callBack      添加卡回调
     */
    void addCycleCard(String userId, long startTime, long endTime, CommandRepeatArray repeatDevices, BleDeviceCall<String> callBack);

    /**
     * 监听连接变化
     *
     * @param listener 连接监听
     * @return 是否成功
     */
    boolean connectChange(ConnectStatusCall listener);

    /**
     * 取消监听
     *
     * @param listener 连接监听
     * @return 是否成功
     */
    boolean cancelConnectChange(ConnectStatusCall listener);

    /**
     * 开锁
     *
     * @param callBack 开锁回调
     */
    void unlock(BleDeviceCall<Integer> callBack);

    /**
     * 取消监听
     *
     * @return 是否成功
     */
    boolean cancelConnectChange();


    /**
     * 更新门锁状态（门锁的配置）
     *
     * @param status   门锁配置
     * @param callBack 更新门锁状态回调
     */
    void updateDeviceStatus(DeviceStatusInfo status, BleDeviceCall<DeviceStatusInfo> callBack);

    /**
     * 同步时间
     *
     * @param callBack 同步时间
     */
    void updateDeviceTime(BleDeviceCall<Boolean> callBack);

    /**
     * 检测固件更新
     *
     * @param callBack 是否更新
     */
    void checkFirmwareUpdates(BleDeviceCall<FirmwareUpdate> callBack);

    /**
     * 检测固件更新
     *
     * @param deviceId 设备id
     * @param callBack 是否更新
     */
    void checkFirmwareUpdates(String deviceId, BleDeviceCall<FirmwareUpdate> callBack);

    /**
     * 远程固件更新
     *
     * @param callBack 更新回调
     */
    void upgradeFirmware(FirmwareUpdate firmware, BleDeviceCall<String> callBack);

    /**
     * 远程固件更新
     *
     * @param firmware 固件信息
     * @param callBack 结果回调
     */
    void upgradeFirmware(WriteMode mode, FirmwareUpdate firmware, BleDeviceCall<String> callBack);


    /**
     * 停止远程固件更新
     */
    void stopUpgradeFirmware();

    /**
     * 查看门锁状态
     *
     * @param callBack 查看门锁状态回调
     */
    void readDeviceStatus(BleDeviceCall<DeviceStatusInfo> callBack);


    /**
     * 读取门锁记录
     *
     * @param callBack 读取门锁记录回调
     */
    void readDeviceRecord(BleDeviceCall<List<DeviceRecord>> callBack);

}
