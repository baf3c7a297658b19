package SDK.api.callBack;

import SDK.error.Error;

/**
 * Outcome of initSDK; call other SDK methods only after success.
 */
public interface InitSDKCall {

    /**
     * SDK初始化成功
     */
    void success();

    /**
     * SDK初始化失败
     * @param error 错误信息
     */
    void fail(Error error);

}
