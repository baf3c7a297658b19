package SDK.ble.entity;

public enum WriteMode {
    /**
     * 高速模式
     * Write high speed mode option
     */
    HIGH_SPEED(1),

    /**
     * 中速模式
     * Write medium speed mode option
     */
    MEDIUM_SPEED(2);
    /**
     * Numeric code of the mode: HIGH_SPEED is 1 and MEDIUM_SPEED is 2.
     */
    public final int  value;
    WriteMode(int value) {
        this.value = value;
    }
    public int getValue() { return this.value; }
}
