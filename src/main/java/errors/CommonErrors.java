package errors;

import SDK.error.Error;

/**
 * 通用错误常量
 */
public class CommonErrors {
    /**成功*/
    public static final Error success = new Error(0,"SUCCESS");
    /**失败*/
    public static final Error failure = new Error(-1,"FAIL");
}
