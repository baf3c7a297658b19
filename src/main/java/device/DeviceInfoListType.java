package device;

import SDK.modles.DeviceUser;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 获取设备信息类型的解析器
 */
public final class DeviceInfoListType extends TypeToken<List<DeviceUser>> {
}
