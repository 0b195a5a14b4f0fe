/*
 * Tests screen recording from consent to file. A shadowed MediaProjectionManager grants a
 * projection with no system service, and the test plays the activity result. It starts the service
 * by hand from the intent the module sent, then stops it through the module. Rejection codes are
 * checked for no activity, a second start while consent is pending, a denial, and a stop with
 * nothing recorded.
 */
package com.cyvavik

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The system's part of a granted consent: a projection of the screen. */
@Implements(MediaProjectionManager::class)
class ShadowGrantingProjectionManager {
  @Implementation fun getMediaProjection(resultCode: Int, data: Intent): MediaProjection {
    // Every method of the proxied IMediaProjection answers false when it returns a boolean and
    // null otherwise, so a MediaProjection can be built under Robolectric.
    val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
      if (method.returnType == Boolean::class.javaPrimitiveType) false else null
    }
    return MediaProjection(RuntimeEnvironment.getApplication(), system as IMediaProjection)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGrantingProjectionManager::class])
class ScreenRecordingTest {
  private val bridge = Bridge()

  @Test fun recordingNeedsAnActivity() {
    // With no current activity the consent screen cannot be shown, so the call rejects at once.
    assertEquals("NO_ACTIVITY", bridge.call { startScreenRecording("tela.mp4", it) }.code)
  }

  @Test fun consentStartsTheServiceWhichRecordsUntilStopped() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    bridge.context.onHostResume(activity)

    // A denied consent, then a second start while the consent screen is still open.
    val denied = Call().also { bridge.module.startScreenRecording("tela.mp4", it) }
    val consent = shadowOf(activity).nextStartedActivityForResult
    val manager = bridge.app.getSystemService(MediaProjectionManager::class.java)
    assertEquals(manager!!.createScreenCaptureIntent().component, consent.intent.component)
    // While a consent is pending, any second start rejects with CAPTURE_ACTIVE.
    assertEquals("CAPTURE_ACTIVE", bridge.call { startScreenRecording("outra.mp4", it) }.code)
    bridge.context.onActivityResult(activity, consent.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("CAPTURE_DENIED", denied.await().code)

    val granted = Call().also { bridge.module.startScreenRecording("a/b c.mp4", it) }
    val data = Intent("consentimento")
    // Each start launches a new consent request, so the grant answers the newest request code.
    bridge.context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, data)
    assertEquals(null, granted.await().value)

    val start = shadowOf(bridge.app).nextStartedService
    assertEquals(ScreenCaptureService::class.java.name, start.component!!.className)
    // Robolectric does not run started services, so the test builds one from the captured intent
    // and delivers its start command.
    val service = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1).get()
    assertTrue(ScreenCaptureService.isRecording())
    assertNotNull(shadowOf(service).lastForegroundNotification)

    // The encoder's bytes, which ShadowMediaRecorder does not write.
    val output = File(bridge.app.filesDir, "recordings/a_b_c.mp4").apply { writeBytes(ByteArray(2048)) }
    val file = bridge.call { stopScreenRecording(it) }.map
    assertEquals(output.path, file.getString("path"))
    assertEquals("video/mp4", file.getString("mimeType"))
    assertEquals(2048.0, file.getDouble("size"), 0.0)
    assertFalse(ScreenCaptureService.isRecording())
    assertTrue(shadowOf(service).isStoppedBySelf)

    // With no output path left, the service's stop gives null, and the module turns that into a
    // rejection.
    assertEquals("NATIVE_OPERATION_FAILED", bridge.call { stopScreenRecording(it) }.code)
  }
}
