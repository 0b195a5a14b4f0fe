/*
 * Builds the React host from the autolinked packages plus CapturePackage, and installs the crash
 * hook before React Native loads, so crashes during startup are recorded.
 */
package com.cyvavik

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // Evaluated lazily, on first access to reactHost.
    val packages = PackageList(this).packages.apply { add(CapturePackage()) }
    DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  override fun onCreate() {
    super.onCreate()
    CrashReportStore.install(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
