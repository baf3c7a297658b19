/*
 * Stand-in for React Native (the host program that loads this app), which cannot run here: only
 * the members that the app calls. 
 * Stands in for com.facebook.react.modules.core.DeviceEventManagerModule.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /**
     * JavaScript's DeviceEventEmitter: the app emits events through it by name.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
