/*
 * Stand-in for React Native (the host program that loads this app), which cannot run here: only
 * the members that the app calls. 
 * Stands in for com.facebook.react.ReactActivityDelegate.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    /**
     * Loads the app: its React context gets this activity as the current one.
     */
    public void onCreate(Bundle savedInstanceState) {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        host.getReactInstanceManager().onHostResume(activity);
    }
}
