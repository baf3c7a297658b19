/*
 * Describes what a device supports. For each credential kind (password, card, fingerprint, face)
 * it holds a capacity count and the list of allowed UserAuthType categories, plus the supported
 * lock modes, the number of simultaneous connections and the extra functions. Every field is final
 * and set once by the constructor. The lists are kept and returned by reference, so changing a
 * list passed in or returned changes what this object reports.
 */
package SDK.api.parameter;

import java.util.List;

public class DeviceSoftwareInfo {

    /**
     * 设备类型
     */
    private final String deviceType;
    /**
     * 密码数量
     */
    private final int passwordSum;
    /**
     * 密码支持类型
     */
    private final List<UserAuthType> passwordType;
    /**
     * 卡数量
     */
    private final int cardSum;
    /**
     * 卡支持类型
     */
    private final List<UserAuthType> cardType;
    /**
     * 指纹数量
     */
    private final int markSum;
    /**
     * 指纹支持类型
     */
    private final List<UserAuthType> markType;
    /**
     * 人脸数量
     */
    private final int faceSum;
    /**
     * 人脸支持类型
     */
    private final List<UserAuthType> faceType;
    /**
     * 设备支持模式
     */
    private final List<DeviceSupportMode> modelType;
    /**
     * 同时支持连接数
     */
    private final int connectionNumber;
    /**
     * 其他功能支持
     */
    private final List<DeviceOtherFunction> otherFunction;

    /**
     * Takes twelve positional arguments. The four count/type pairs must follow the order password,
     * card, fingerprint, face. Swapping two arguments of the same type still compiles, so every
     * call site must keep this order.
     */
    public DeviceSoftwareInfo(String deviceType, int passwordSum, List<UserAuthType> passwordType, int cardSum, List<UserAuthType> cardType, int markSum, List<UserAuthType> markType, int faceSum, List<UserAuthType> faceType, List<DeviceSupportMode> modelType, int connectionNumber, List<DeviceOtherFunction> otherFunction) {
        this.deviceType = deviceType;
        this.passwordSum = passwordSum;
        this.passwordType = passwordType;
        this.cardSum = cardSum;
        this.cardType = cardType;
        this.markSum = markSum;
        this.markType = markType;
        this.faceSum = faceSum;
        this.faceType = faceType;
        this.modelType = modelType;
        this.connectionNumber = connectionNumber;
        this.otherFunction = otherFunction;
    }

    public int getCardSum() {
        return cardSum;
    }

    public List<UserAuthType> getCardType() {
        return cardType;
    }

    public int getConnectionNumber() {
        return connectionNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getFaceSum() {
        return faceSum;
    }

    public List<UserAuthType> getFaceType() {
        return faceType;
    }

    public int getMarkSum() {
        return markSum;
    }

    public List<UserAuthType> getMarkType() {
        return markType;
    }

    /**
     * Returns the DeviceSupportMode list given as modelType.
     */
    public List<DeviceSupportMode> getModelType() {
        return modelType;
    }

    public List<DeviceOtherFunction> getOtherFunction() {
        return otherFunction;
    }

    public int getPasswordSum() {
        return passwordSum;
    }

    public List<UserAuthType> getPasswordType() {
        return passwordType;
    }
}
