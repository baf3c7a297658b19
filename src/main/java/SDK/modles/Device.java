/*
 * Device record with boxed fields, so each may be null; only battery has a setter, so the other
 * values arrive by other means, such as the Gson parsing InitSdkThread applies to DeviceUser
 * lists.
 */
package SDK.modles;

public class Device {
    private Integer battery;
    private Integer createdTime;
    private String deviceId;
    private String deviceKey;
    private String deviceName;
    private String mac;
    private String model;
    private Boolean onLine;
    private Integer rssi;
    private String softwareCode;
    private String statusCode;
    private String version;
    private Integer volume;
    private Integer years;

    /**
     * Leaves every field null.
     */
    public Device() {

    }


    public String getDeviceName() {
        return deviceName;
    }

    public String getModel() {
        return model;
    }

    public String getMac() {
        return mac;
    }

    public String getSoftwareCode() {
        return softwareCode;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns null when the status is unset; unboxing it to a primitive boolean would then throw
     * NullPointerException.
     */
    public Boolean getOnLine() {
        return onLine;
    }

    public Integer getRssi() {
        return rssi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }


    public String getStatusCode() {
        return statusCode;
    }

    public Integer getCreatedTime() {
        return createdTime;
    }

    public Integer getVolume() {
        return volume;
    }

    public Integer getYears() {
        return years;
    }

    /**
     * Reads the same field as getOnLine, so it also may return null.
     */
    public Boolean isOnLine() {
        return onLine;
    }

    public Integer getBattery() {
        return battery;
    }

    /**
     * The only mutator; lets the battery level change after the record is built.
     */
    public void setBattery(Integer battery) {this.battery = battery;}
}
