/*
 * Tests the module's promise-based methods through Bridge, which calls each one and waits for its
 * promise to settle. The methods covered are guest token storage, device info, file hashing,
 * shared-file import, launching WhatsApp and diagnostics. Tests that change stored state check
 * that a follow-up call sees the change.
 */
package com.cyvavik

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyArray
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureModuleTest {
  private val bridge = Bridge()

  @Test fun guestTokenIsReadBackAndCleared() {
    bridge.call { saveGuestToken("convidado-1", it) }
    assertEquals("convidado-1", bridge.call { getToken(it) }.value)
    bridge.call { clearToken(it) }
    assertEquals(null, bridge.call { getToken(it) }.value)
  }

  @Test fun deviceInfo() {
    val info = bridge.call { getDeviceInfo(it) }.map
    assertTrue(info.getString("deviceLabel")!!.isNotBlank())
    assertTrue(info.getString("platformVersion")!!.startsWith("Android "))
    // The expected app version is a fixed string, so it must follow any change to the app's
    // version.
    assertEquals("0.3.3", info.getString("appVersion"))
  }

  @Test fun sha256OfAFileAndOfAMissingOne() {
    val file = File(bridge.app.filesDir, "abc.txt").apply { writeText("abc") }
    // The expected value is the well-known SHA-256 digest of "abc", in lowercase hex.
    assertEquals(
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      bridge.call { sha256(file.path, it) }.value,
    )
    // A missing file rejects the promise rather than resolving to null.
    assertEquals("NATIVE_OPERATION_FAILED", bridge.call { sha256(file.path + ".falta", it) }.code)
  }

  @Test fun sharedFileIsCopiedAndConsumedOnce() {
    // 300,000 bytes of values 0 to 250 repeating, so a copy that drops or reorders bytes fails the
    // comparison.
    val content = ByteArray(300_000) { (it % 251).toByte() }
    val uri = Uri.parse("content://com.whatsapp.provider/export/1")
    shadowOf(bridge.app.contentResolver).registerInputStream(uri, content.inputStream())
    val share = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri)
    // As MainActivity hands a share on.
    ImportInbox.captureIntent(bridge.app, share)

    assertEquals(true, bridge.call { hasPendingShare(it) }.value)
    val file = bridge.call { consumeSharedFile(it) }.map
    assertArrayEquals(content, File(file.getString("path")!!).readBytes())
    // The copy lands under filesDir/inbox, and its name must end in .zip although the URI itself
    // has no extension.
    assertTrue(file.getString("path")!!.startsWith(File(bridge.app.filesDir, "inbox").path))
    assertTrue(file.getString("name")!!.endsWith(".zip"))
    assertEquals("application/zip", file.getString("mimeType"))
    assertEquals(300_000.0, file.getDouble("size"), 0.0)
    // After one consume the share is gone: the flag turns false and a second consume resolves to
    // null rather than failing.
    assertEquals(false, bridge.call { hasPendingShare(it) }.value)
    assertEquals(null, bridge.call { consumeSharedFile(it) }.value)

    // A copy that fails is reported once and then no longer pending.
    val broken = Uri.parse("content://com.whatsapp.provider/export/2")
    shadowOf(bridge.app.contentResolver).registerInputStream(broken, object : InputStream() {
      override fun read(): Int = throw IOException("leitura interrompida")
    })
    ImportInbox.captureIntent(bridge.app, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, broken))
    assertEquals("NATIVE_OPERATION_FAILED", bridge.call { consumeSharedFile(it) }.code)
    assertEquals(false, bridge.call { hasPendingShare(it) }.value)
    assertEquals(null, bridge.call { consumeSharedFile(it) }.value)
  }

  @Test fun openWhatsAppOnlyWhenInstalled() {
    // Robolectric's package manager starts empty, so no WhatsApp launcher resolves and the call
    // gives false.
    assertEquals(false, bridge.call { openWhatsApp(it) }.value)

    // Only the business package gets a launcher here, and that is enough for the call to succeed
    // and start its activity.
    val launcher = ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Main")
    shadowOf(bridge.app.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    assertEquals(true, bridge.call { openWhatsApp(it) }.value)
    assertEquals("com.whatsapp.w4b", shadowOf(bridge.app).nextStartedActivity.`package`)
  }

  @Test fun diagnosticsAreRecordedBoundedAndAcknowledged() {
    // The handler that MainApplication installed records an uncaught crash.
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("envio"), IllegalStateException("quebrou"))
    bridge.call { recordJsError("promessa rejeitada", null, false, it) }
    // The synchronous variant returns its result directly instead of settling a promise.
    assertEquals(true, bridge.module.recordJsErrorSync("tela quebrou", "at App", true))

    var reports = bridge.call { getDiagnostics(it) }.maps
    // Reports come back in the order they were recorded, each tagged by its source: the crash
    // handler, a non-fatal JS error, then a fatal one.
    assertEquals(listOf("NATIVE_CRASH", "JAVASCRIPT", "JAVASCRIPT_FATAL"), reports.map { it.getString("kind") })
    assertEquals("IllegalStateException: quebrou", reports[0].getString("message"))
    assertEquals(null, reports[1].getString("stack"))

    bridge.call { acknowledgeDiagnostics(JavaOnlyArray.of(reports[0].getString("id")), it) }
    // Acknowledging by id removes that report, leaving the two JavaScript ones.
    assertEquals(2, bridge.call { getDiagnostics(it) }.maps.size)

    repeat(11) { bridge.module.recordJsErrorSync("erro $it", null, false) }
    reports = bridge.call { getDiagnostics(it) }.maps
    // Two reports remain and eleven more make thirteen, yet twelve come back. At most twelve are
    // kept, and here the one dropped is "promessa rejeitada", the oldest.
    assertEquals(12, reports.size)
    assertEquals("tela quebrou", reports[0].getString("message"))
  }
}
