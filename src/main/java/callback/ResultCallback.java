package callback;

import SDK.error.Error;

import android.util.Log;

/**
 * Callback for receiving an async result.
 *
 * @param <T> the type of the result
 */
public abstract class ResultCallback<T> {

    /**
     * Called when the operation succeeds.
     *
     * @param result the result value
     */
    public abstract void onSuccess(T result);

    /**
     * Called when the operation fails. Default implementation logs the error.
     *
     * @param error the error that occurred
     */
    public void onError(Error error) {
        Log.e("BleCall", error.getCode() + "::" + error.getError());
    }
}
