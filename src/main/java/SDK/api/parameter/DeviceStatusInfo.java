/*
 * Models a lock's configuration as a 12-byte status block and converts between that block and Java
 * fields. Decoding accepts a Packet payload, an Integer array or a hex string, and all three reach
 * the Integer-array overload. Encoding goes back out through toHexString, which reverses the
 * scaling of the two time fields. Setters let a caller decode a status, change fields and encode
 * it again.
 */
package SDK.api.parameter;

import app.ble.frame.Packet;

public class DeviceStatusInfo {

    /**
     * 门锁开关模式
     * 00 普通模式
     * 01 勿扰模式
     * 02 常开模式
     */
    private int lockMode;
    /**
     * 门锁状态（开关）
     */
    private boolean lock;
    /**
     * 防撬报警开关
     */
    private boolean antiPryingAlarm;
    /**
     * 音量
     */
    private int volume;
    /**
     * 语言
     */
    private int language;
    /**
     * 电机时间(电机工作时长)
     */
    private int motorTime;
    /**
     * 自动关锁时间
     */
    private int autoCloseLockTime;
    /**
     * Reserved bytes, carried through decoding and encoding unchanged; the no-argument constructor
     * sets each to 255.
     */
    private int obligate1;
    private int obligate2;
    private int obligate3;
    private int obligate4;
    /**
     * 有无锁体
     */
    private int lockBody;


    /**
     * Decodes a frame's payload, so the Packet itself must not be null.
     */
    public static DeviceStatusInfo codeToDeviceStatusInfo(Packet packet) {
        return codeToDeviceStatusInfo(packet.payload);
    }

    public static DeviceStatusInfo codeToDeviceStatusInfo(Integer[] bytes) {
        // Null or fewer than 12 bytes gives the no-argument defaults instead of failing, and bytes
        // after index 11 are ignored. The lock and alarm flags are true only when their byte
        // equals exactly 1, so a byte of 2 reads as false. The time bytes are scaled: byte 5 times
        // 30 gives motorTime and byte 6 times 100 gives autoCloseLockTime, so bytes 0x0A and 0x3C
        // give 300 and 6000.
        if (bytes != null && bytes.length >= 12) {
            return new DeviceStatusInfo(
                    bytes[0],
                    bytes[1] == 1,
                    bytes[2] == 1,
                    bytes[3],
                    bytes[4],
                    bytes[5] * 30,
                    bytes[6] * 100,
                    bytes[7],
                    bytes[8],
                    bytes[9],
                    bytes[10],
                    bytes[11]
            );

        }
        return new DeviceStatusInfo();
    }

    private DeviceStatusInfo(int lockMode, boolean lock, boolean antiPryingAlarm, int volume, int language, int motorTime, int autoCloseLockTime, int obligate1, int obligate2, int obligate3, int obligate4, int lockBody) {
        this.lockMode = lockMode;
        this.lock = lock;
        this.antiPryingAlarm = antiPryingAlarm;
        this.volume = volume;
        this.language = language;
        this.motorTime = motorTime;
        this.autoCloseLockTime = autoCloseLockTime;
        this.obligate1 = obligate1;
        this.obligate2 = obligate2;
        this.obligate3 = obligate3;
        this.obligate4 = obligate4;
        this.lockBody = lockBody;
    }

    /**
     * The defaults are normal mode, locked, alarm on and volume 8. motorTime 300 and
     * autoCloseLockTime 6000 encode back to bytes 0x0A and 0x3C. The reserved and lockBody bytes
     * are 255.
     */
    public DeviceStatusInfo() {
        this.lockMode = 0;
        this.lock = true;
        this.antiPryingAlarm = true;
        this.volume = 8;
        this.language = 0;
        this.motorTime = 300;
        this.autoCloseLockTime = 6000;
        this.obligate1 = 255;
        this.obligate2 = 255;
        this.obligate3 = 255;
        this.obligate4 = 255;
        this.lockBody = 255;
    }

    public int getLockMode() {
        return lockMode;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isAntiPryingAlarm() {
        return antiPryingAlarm;
    }

    public int getVolume() {
        return volume;
    }

    public int getLanguage() {
        return language;
    }

    public int getMotorTime() {
        return motorTime;
    }

    public int getAutoCloseLockTime() {
        return autoCloseLockTime;
    }

    public int getObligate1() {
        return obligate1;
    }

    public int getObligate2() {
        return obligate2;
    }

    public int getObligate3() {
        return obligate3;
    }

    public int getObligate4() {
        return obligate4;
    }

    public int getLockBody() {
        return lockBody;
    }

    /**
     * Produces 24 hex digits, two per field, in decoding order. The time fields are divided back
     * by 30 and 100 with integer division and capped at 255. For example, motorTime 95 encodes as
     * 03 and decodes to 90, and autoCloseLockTime 30000 encodes as FF and decodes to 25500. Other
     * fields are not clamped, so each must stay within 0 to 255: a larger value prints more than
     * two digits and a negative one prints eight, and either case shifts every later field.
     */
    public String toHexString() {
        return String.format("%02X", lockMode)
                + (lock ? "01" : "00")
                + (antiPryingAlarm ? "01" : "00")
                + String.format("%02X", volume)
                + String.format("%02X", language)
                + String.format("%02X", Math.min((motorTime / 30), 255))
                + String.format("%02X", Math.min((autoCloseLockTime / 100), 255))
                + String.format("%02X", obligate1)
                + String.format("%02X", obligate2)
                + String.format("%02X", obligate3)
                + String.format("%02X", obligate4)
                + String.format("%02X", lockBody);
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setAntiPryingAlarm(boolean antiPryingAlarm) {
        this.antiPryingAlarm = antiPryingAlarm;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setMotorTime(int motorTime) {
        this.motorTime = motorTime;
    }

    public void setAutoCloseLockTime(int autoCloseLockTime) {
        this.autoCloseLockTime = autoCloseLockTime;
    }

    public void setObligate1(int obligate1) {
        this.obligate1 = obligate1;
    }

    public void setObligate2(int obligate2) {
        this.obligate2 = obligate2;
    }

    public void setObligate3(int obligate3) {
        this.obligate3 = obligate3;
    }

    public void setObligate4(int obligate4) {
        this.obligate4 = obligate4;
    }

    public void setLockBody(int lockBody) {
        this.lockBody = lockBody;
    }

    /**
     * Parses two hex digits per byte after padding an odd-length string with one leading zero. For
     * example, "A" becomes "0A", and 23 digits become 12 bytes. A non-hex character throws
     * NumberFormatException and null throws NullPointerException. The bytes go through the array
     * overload, so fewer than 24 digits yields the defaults.
     */
    public static DeviceStatusInfo codeToDeviceStatusInfo(String data) {
        if (data.length() % 2 != 0) {
            data = "0" + data; // 前面补上一个0
        }
        Integer[] bytes = new Integer[data.length() / 2];

        for (int i = 0; i < data.length(); i += 2) {
            String byteString = data.substring(i, i + 2);
            int byteValue = Integer.parseInt(byteString, 16);
            bytes[i / 2] = byteValue;
        }
        return codeToDeviceStatusInfo(bytes);
    }
}
