package device;

import SDK.modles.DeviceUser;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 设备用户类型的解析器
 */
public final class DeviceUserListType extends TypeToken<List<DeviceUser>> {
}
