/*
 * Process-wide static holder of the SDK configuration; a non-null value means the SDK counts as
 * initialized.
 */
package SDK.config;

public class Config {

    public static WitsystemSDKConfig config;

    public static WitsystemSDKConfig getConfig() {
        return config;
    }

    public static boolean isSDKInit() {
        return config != null;
    }

    public static void setConfig(WitsystemSDKConfig config) {
        Config.config = config;
    }
}
