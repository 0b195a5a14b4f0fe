package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * React Native's Gradle plugin generates this list of the autolinked packages in a normal build.
 * No library is autolinked here, so it holds React Native's own package alone.
 */
class PackageList(@Suppress("unused") private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
