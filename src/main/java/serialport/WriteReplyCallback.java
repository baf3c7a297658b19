/*
 * Used for the authentication-frame write and reports only its failures to the caller. A
 * successful write does nothing, because the outcome arrives later as a notification that
 * ReplyHandler handles.
 */
package serialport;

import SDK.error.Error;

import callback.ErrorCallback;
import callback.ResultCallback;

/**
 * Callback for handling the write operation reply
 */
public final class WriteReplyCallback extends ResultCallback<byte[]> {
    public final ErrorCallback callback;

    public WriteReplyCallback(ErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(byte[] result) {

    }

    @Override
    public void onError(Error error) {
        callback.onError(error);
    }
}
