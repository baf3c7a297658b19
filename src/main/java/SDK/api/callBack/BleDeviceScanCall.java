/*
 * Scan callback with no abstract methods: the per-device result (MAC and signal strength) and the
 * failure hook only log unless a subclass overrides them.
 */
package SDK.api.callBack;

import SDK.error.Error;

import android.util.Log;

public abstract class BleDeviceScanCall {

    private final static String TAG = "BleDeviceScan";

    public void scanResult(String mac,int deviceRssi) {
        Log.e(TAG, "scan info：" + mac + "::" + deviceRssi);
    }

    public void fail(Error error) {
        Log.e(TAG, "fail：" + error.getCode() + "::" + error.getError());
    }

}
