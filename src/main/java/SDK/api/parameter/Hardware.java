/*
 * Hardware features a device may have, as queried through DeviceManage's support checks.
 */
package SDK.api.parameter;

/**
 * 硬件类型
 */
public enum Hardware {
    gprs,
    ethernet,
    wifi,
    lora,
    zigbee,
    catEye,
    face,
    buzzer,
    voice,
    mark,
    card,
    keyboard,
    ble
}
