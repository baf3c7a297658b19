/*
 * Head poses passed to BleDeviceCall's three-argument progress callback, with unknown as fallback.
 */
package SDK.api.parameter;

/**
 * 人脸动作列表
 */
public enum FaceActionList {
    middle,
    right,
    left,
    up,
    down,
    unknown
}
