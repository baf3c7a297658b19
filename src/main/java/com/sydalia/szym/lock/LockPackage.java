package com.sydalia.szym.lock;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Hands LockModel to React Native, which reaches it from JavaScript as NativeModules.LockModel.
 */
public class LockPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new LockModel(reactContext));
    }
}
