package SDK.config;

import android.app.Application;

/**
 * 初始化Sdk 参数配置，通过WitsystemSDKConfig 配置
 */
public class WitsystemSDKConfig {
    /**
     * Immutable once built: every field is final and there are no setters.
     */
    private final Application application;
    private final String appId;
    private final String appSecret;
    private final String token;
    private final String  AESKey;//对称加密秘钥
    private final String RSAPrivateKey;//非对称私钥

    /**
     *初始化Sdk 参数配置，通过WitsystemSDKConfig 配置
     * @param appId ID
     * @param appSecret 密钥
     * @param token 通过对应API 获取返回的token
     * @param AESKey 使用AES 加解密用的key
     * @param RSAPrivateKey 使用RSA 私钥解密时用的key
     * @param application 应用上下文
     */
    public WitsystemSDKConfig(String appId, String appSecret, String token, String AESKey, String RSAPrivateKey, Application application) {
        // Values are stored as given; nothing here checks for null or empty input.
        this.appId = appId;
        this.appSecret = appSecret;
        this.token = token;
        this.AESKey = AESKey;
        this.RSAPrivateKey = RSAPrivateKey;
        this.application = application;
    }

    public String getAESKey() {
        return AESKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Gives the context that InitSdkThread uses for system services and SharedPreferences during
     * init.
     */
    public Application getApplication() {
        return application;
    }

    public String getRSAPrivateKey() {
        return RSAPrivateKey;
    }

    public String getToken() {
        return token;
    }
}
