/*
 * Checks that starting the application installs crash reporting and the bridgeless new
 * architecture. It also checks that the React host carries exactly the core package and
 * CapturePackage, and that the main activity starts the expected component.
 */
package com.cyvavik

import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@OptIn(UnstableReactNativeAPI::class)
class AppStartTest {
  @Test fun applicationLoadsReactNativeWithCapturePackage() {
    // Android starts MainApplication from the manifest.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // The check is a class-name prefix, so the handler may be CrashReportStore itself or a class
    // nested in it.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashReportStore::class.java.name))
    assertTrue(DefaultNewArchitectureEntryPoint.bridgelessEnabled)
    val delegate = ReflectionHelpers.getField<ReactHostDelegate>(app.reactHost, "reactHostDelegate")
    // Order matters to this assertion: React Native's core package first, then CapturePackage, and
    // nothing else.
    assertEquals(listOf(MainReactPackage::class, CapturePackage::class), delegate.reactPackages.map { it::class })
    // The delegate that MainActivity creates starts this component.
    assertEquals("CyvaVik", MainActivity().reactActivityDelegate.mainComponentName)
  }
}
