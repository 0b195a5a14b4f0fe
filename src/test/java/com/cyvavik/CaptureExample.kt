/*
 * Drives the capture module end to end against a local UploadServer, printing each result instead
 * of asserting. It saves a guest token, imports a shared chat export, hashes it, queues its upload
 * and polls the status until the work settles, then prints what the server holds and the
 * diagnostics.
 */
package com.cyvavik

import android.content.Intent
import android.net.Uri
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UploadServer

/** Plays the app's JavaScript side: `mvn -B test -Dtest=CaptureExample`. Not part of the test run. */
@RunWith(RobolectricTestRunner::class)
class CaptureExample {
  @Test fun run() {
    val bridge = Bridge()
    val server = UploadServer("convidado-exemplo").start()
    bridge.call { saveGuestToken("convidado-exemplo", it) }
    println("getDeviceInfo: ${bridge.call { getDeviceInfo(it) }.value}")

    // A chat export shared to the app, as MainActivity hands it on.
    val export = Uri.parse("content://com.whatsapp.provider/export/1")
    // The export's content is 3,000,000 bytes, each the low eight bits of its index.
    shadowOf(bridge.app.contentResolver).registerInputStream(export, ByteArray(3_000_000) { it.toByte() }.inputStream())
    ImportInbox.captureIntent(bridge.app, Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, export))
    println("hasPendingShare: ${bridge.call { hasPendingShare(it) }.value}")
    val file = bridge.call { consumeSharedFile(it) }.map
    println("consumeSharedFile: $file")
    println("sha256: ${bridge.call { sha256(file.getString("path")!!, it) }.value}")

    // The server must know the artifact and its expected size before the worker sends bytes. The
    // size comes back from consumeSharedFile as a double.
    server.addArtifact("sessao-1", "artefato-1", file.getDouble("size").toLong())
    val request = uploadRequest(server.baseUrl, "sessao-1", "artefato-1", file.getString("path")!!)
    val workId = bridge.call { enqueueUpload(request, it) }.value as String
    println("enqueueUpload: $workId")
    // The device's network is up.
    WorkManagerTestInitHelper.getTestDriver(bridge.app)!!.setAllConstraintsMet(UUID.fromString(workId))
    // Polls every 50 ms until the state is terminal, so an upload that never settles keeps this
    // loop running.
    do {
      val status = bridge.call { getUploadStatus("artefato-1", it) }.map
      println("getUploadStatus: $status")
      Thread.sleep(50)
    } while (status.getString("state") !in listOf("SUCCEEDED", "FAILED", "CANCELLED"))
    val held = server.artifact("sessao-1", "artefato-1")!!
    println("servidor: ${held.status}, ${held.bytes.size()} bytes")
    println("getDiagnostics: ${bridge.call { getDiagnostics(it) }.value}")
    server.stop()
  }
}
