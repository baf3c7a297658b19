/*
 * Stand-in for React Native (the host program that loads this app), which cannot run here: only
 * the members that the app calls. 
 * Stands in for com.facebook.react.bridge.NativeModule.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    /**
     * The name JavaScript reaches the module under through NativeModules.
     */
    String getName();
}
