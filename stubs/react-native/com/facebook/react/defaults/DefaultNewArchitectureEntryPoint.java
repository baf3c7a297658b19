/*
 * Stand-in for React Native (the host program that loads this app), which cannot run here: only
 * the members that the app calls. 
 * Stands in for com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    /**
     * The Fabric renderer: there is none here.
     */
    public static boolean fabricEnabled = false;
}
