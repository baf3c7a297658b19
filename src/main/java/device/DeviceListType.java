package device;

import SDK.modles.DeviceUser;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 获取所有设备类型
 */
public final class DeviceListType extends TypeToken<List<DeviceUser>> {
}
