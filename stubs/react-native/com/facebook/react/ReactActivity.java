/*
 * Stand-in for React Native (the host program that loads this app), which cannot run here: only
 * the members that the app calls. 
 * Stands in for com.facebook.react.ReactActivity.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity that shows the JavaScript app: once created it builds its delegate, which makes it
 * the current activity of the app's React context.
 */
public abstract class ReactActivity extends Activity {
    private ReactActivityDelegate delegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = createReactActivityDelegate();
        delegate.onCreate(savedInstanceState);
    }
}
