/*
 * Immutable result of a firmware update check. It holds the device id, whether an update is
 * needed, the hardware model id and model, the target environment, the download URL, and the old
 * and new versions.
 */
package SDK.api.parameter;

import com.google.gson.annotations.SerializedName;

public final class FirmwareUpdate {

    private final String deviceId; // 设备id
    private final boolean isUpdate; // 是否需要更新
    private final String uid; // 设备硬件型号Id
    private final String envVersion; // 固件更新后适用的环境
    private final String model; // 硬件型号
    private final String url; // 固件地址
    private final String oldVersion; // 旧固件版本
    /**
     * With Gson, the JSON key version fills newVersion, while the other fields use their Java
     * names as keys. Gson can fill these final fields without calling the constructor, so any key
     * missing from the JSON leaves its field null, or false for isUpdate.
     */
    @SerializedName("version")
    private final String newVersion; // 固件版本

    public FirmwareUpdate(String deviceId, boolean isUpdate, String uid, String envVersion, String model, String url, String oldVersion, String newVersion) {
        this.deviceId = deviceId;
        this.isUpdate = isUpdate;
        this.uid = uid;
        this.envVersion = envVersion;
        this.model = model;
        this.url = url;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEnvVersion() {
        return envVersion;
    }

    public String getModel() {
        return model;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUpdate() {
        return isUpdate;
    }
}
