package SDK.device.command;

/**
 * The enum Cmd recipient list.
 */
public enum CmdRecipientList {

    /**
     * App cmd recipient list.
     */
    App(0),
    /**
     * Relay cmd recipient list.
     */
    Relay(1),
    /**
     * Remote control cmd recipient list.
     */
    RemoteControl(2),
    /**
     * Ble cmd recipient list.
     */
    Ble(3),
    /**
     * Wifi cmd recipient list.
     */
    Wifi(4),
    /**
     * Expansion module cmd recipient list.
     */
    ExpansionModule(5),
    /**
     * Keyboard cmd recipient list.
     */
    Keyboard(6),
    /**
     * Card cmd recipient list.
     */
    Card(7),
    /**
     * Mark cmd recipient list.
     */
    Mark(8),
    /**
     * Face cmd recipient list.
     */
    Face(9),
    /**
     * Lighting cmd recipient list.
     */
    Lighting(10),
    /**
     * Motor cmd recipient list.
     */
    Motor(11),
    /**
     * Horn cmd recipient list.
     */
    Horn(12),
    /**
     * Battery cmd recipient list.
     */
    Battery(13),
    /**
     * Key cmd recipient list.
     */
    Key(14),
    /**
     * Oled cmd recipient list.
     */
    Oled(15),
    /**
     * Lcd cmd recipient list.
     */
    Lcd(16),
    /**
     * Lock body cmd recipient list.
     */
    LockBody(17),
    /**
     * Buzzer cmd recipient list.
     */
    Buzzer(18),
    /**
     * Data cmd recipient list.
     */
    Data(32),
    /**
     * Menu cmd recipient list.
     */
    Menu(33),
    /**
     * Record cmd recipient list.
     */
    Record(34);

    /**
     * Wire code of the recipient. Codes 0 to 18 have no gaps, then jump to 32 for Data, Menu and
     * Record.
     */
    public final int code;

    CmdRecipientList(int code) {
        this.code = code;
    }

    /**
     * Use this, not ordinal(), when encoding a recipient. The two differ from Data onward: Data is
     * ordinal 19 but code 32.
     */
    public int getCode() {
        return code;
    }
}
