/*
 * Lock modes with numeric codes 0 to 4; codes 0 to 2 match the lockMode values documented in
 * DeviceStatusInfo.
 */
package SDK.api.parameter;

public enum DeviceSupportMode {

    /**
     * 正常模式
     */
    Normal(0),
    /**
     * 勿扰模式
     */
    DoNotDisturb(1),
    /**
     * 常开模式
     */
    NormallyOpen(2),
    /**
     * 安全模式
     */
    Secure(3),
    /**
     * 体验模式
     */
    Experience(4);
    private final int code;

    DeviceSupportMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
