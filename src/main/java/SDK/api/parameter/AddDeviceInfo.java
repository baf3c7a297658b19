/*
 * Holds the details collected while adding a device. The id, type and MAC are fixed at
 * construction; the key, name, firmware version, battery, model and location are filled in later
 * through setters. Latitude and longitude are boxed Doubles, so they stay null until set, whereas
 * battery reads 0 until set.
 */
package SDK.api.parameter;

public class AddDeviceInfo {

    private final String deviceId; // 设备Id
    private final String type; // 设备类型
    private final String mac;
    private String deviceKey; // 设备密钥
    private String deviceName; // 设备名称
    private String version; // 固件版本
    private int battery; // 电池电量
    private String model; // 硬件型号
    private Double latitude; // 纬度
    private Double longitude; // 经度

    public AddDeviceInfo(String deviceId, String mac) {
        this.deviceId = deviceId;
        // The type is the first five characters of the id, so an id such as A1B2C3D4 gives type
        // A1B2C. An id shorter than five characters throws StringIndexOutOfBoundsException, and a
        // null id throws NullPointerException.
        this.type = deviceId.substring(0, 5);
        this.mac = mac;
    }

    public int getBattery() {
        return battery;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
