/*
 * Serves as the app's Application and its React Native host. The host lists one native package,
 * LockPackage, so LockModel is the module that JavaScript and the tests reach through this host.
 */
package com.sydalia.szym

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.sydalia.szym.lock.LockPackage

class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost =
      object : ReactNativeHost(this) {
        /**
         * The native modules that JavaScript reaches through NativeModules.
         */
        override fun getPackages(): List<ReactPackage> = listOf(LockPackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = host
}
