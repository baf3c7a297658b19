package callback;

import SDK.error.Error;

/**
 * Result callback that must handle errors itself.
 *
 * @param <T> the type of the result
 */
public abstract class ErrorCallback<T> extends ResultCallback<T> {

    /**
     * Called when the operation fails.
     *
     * @param error the error that occurred
     */
    @Override
    public abstract void onError(Error error);
}
