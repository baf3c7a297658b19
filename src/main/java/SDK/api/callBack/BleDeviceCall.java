/*
 * Abstract result callback: subclasses must implement success, while the failure hook and the
 * three progress overloads only log at error level under one tag unless overridden, so a caller
 * that ignores failures sees them only in the log.
 */
package SDK.api.callBack;

import SDK.api.parameter.FaceActionList;
import SDK.error.Error;

import android.util.Log;

public abstract class BleDeviceCall<T>  {

    private final static String TAG = "BleDevice";

    public abstract void success(T data);

    public void fail(Error error) {
        Log.e(TAG, "fail：" + error.getCode() + "::" + error.getError());
    }

    public void progress(double progress) {
        Log.e(TAG, "ota progress：" + progress);
    }

    public void progress(int percent, int number) {
        Log.e(TAG, "progress：" + percent + "::" + number);
    }

    public void progress(int success, int failure, FaceActionList faceActionList) {
        Log.e(TAG, "progress：" + success + "::" + failure + "::" + faceActionList.name());
    }

}
