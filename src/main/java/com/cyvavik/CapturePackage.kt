/*
 * Hands React Native one native module, a CaptureModule built on the given React context, and no
 * view managers.
 */
package com.cyvavik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Gives React Native the CaptureBridge module. */
class CapturePackage : ReactPackage {
  /**
   * A new module is built each time React Native asks, bound to the context it passes.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CaptureModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
