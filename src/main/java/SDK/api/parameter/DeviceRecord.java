/*
 * Immutable entry of a device's log, holding the event, authentication mode, user id and timestamp
 * exactly as the constructor receives them, with no parsing or checks.
 */
package SDK.api.parameter;

public class DeviceRecord {

    /**
     * 记录事件
     */
    private final String event;
    /**
     * 认证方式
     */
    private final String mode;
    /**
     * 用户Id
     */
    private final String uid;
    /**
     * 记录时间
     */
    private final long timestamp;

    public DeviceRecord(String event, String mode, String uid, long timestamp) {
        this.event = event;
        this.mode = mode;
        this.uid = uid;
        this.timestamp = timestamp;
    }

    public String getEvent() {
        return event;
    }

    public String getMode() {
        return mode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUid() {
        return uid;
    }
}
