/*
 * Builds an Error from code and message and stores it in the map under constCode.
 */
package errors;

import SDK.error.Error;

import java.util.HashMap;

/**
 * 注册错误信息
 */
public final class ErrorRegistry {

    public static void register(final long code, final String message,final HashMap<Integer, Error> messages,final Integer constCode) {
        messages.put(constCode,new Error(code, message));
    }
}
