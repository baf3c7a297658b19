/*
 * Stand-in for React Native (the host program that loads this app), which cannot run here: only
 * the members that the app calls. 
 * Stands in for com.facebook.react.ReactPackage.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
