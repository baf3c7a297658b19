/*
 * Links one user's access entry to one Device, with auth type, grade, sort order, a start and end
 * date and a freeze flag. InitSdkThread keys its offline map by getDevice().getDeviceId(), so
 * device must be non-null there.
 */
package SDK.modles;

public class DeviceUser {
    private String authType;
    private Device device;
    private String deviceName;
    private Long endDate;
    private Boolean freeze;
    private Integer grade;
    private String sender;
    private Integer sort;
    private Long startDate;
    private String userUuid;

    public String getAuthType() {
        return authType;
    }

    public Device getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Long getEndDate() {
        return endDate;
    }

    /**
     * Boxed, so returns null when unset.
     */
    public Boolean isFreeze() {
        return freeze;
    }

    public Integer getGrade() {
        return grade;
    }

    public String getSender() {
        return sender;
    }

    public Integer getSort() {
        return sort;
    }

    public Long getStartDate() {
        return startDate;
    }

    public String getUserUuid() {
        return userUuid;
    }

    /**
     * Only setter; attaches or replaces the nested Device.
     */
    public void setDevice(Device device) {
        this.device = device;
    }
}
