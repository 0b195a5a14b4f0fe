/*
 * Tests the upload path against a local UploadServer. The module stores the request and queues an
 * ArtifactUploadWorker, and runWork meets its constraints and waits for it to finish. Cases cover
 * a whole upload, resuming from the server's offset, a rejected token, a blank field, retries and
 * an artifact never queued.
 */
package com.cyvavik

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UploadServer

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  private val bridge = Bridge()
  private val server = UploadServer("convidado-1").start()
  /**
   * Just over 5 MiB with values cycling from 0 to 252, so misplaced or dropped bytes show up in
   * the comparison.
   */
  private val content = ByteArray(5 * 1024 * 1024 + 123) { (it % 253).toByte() }
  private val file = File(bridge.app.filesDir, "conversa.zip").apply { writeBytes(content) }

  @After fun stopServer() = server.stop()

  /**
   * Each pair overwrites one field of the default request for artifact a1 of session s1.
   */
  private fun request(vararg fields: Pair<String, String>) =
    uploadRequest(server.baseUrl, "s1", "a1", file.path).apply { fields.forEach { (key, value) -> putString(key, value) } }

  private fun upload(token: String = "convidado-1"): WorkInfo {
    bridge.call { saveGuestToken(token, it) }
    return bridge.runWork(bridge.call { enqueueUpload(request(), it) }.value as String)
  }

  @Test fun fileArrivesWholeInChunksAndIsFinalized() {
    server.addArtifact("s1", "a1", content.size.toLong())
    assertEquals(WorkInfo.State.SUCCEEDED, upload().state)
    assertArrayEquals(content, server.artifact("s1", "a1")!!.bytes.toByteArray())
    assertEquals("READY", server.artifact("s1", "a1")!!.status)
    // Finalizing the upload also removes its stored request.
    assertNull(UploadRequestStore.load(bridge.app, "a1"))
    val status = bridge.call { getUploadStatus("a1", it) }.map
    assertEquals("SUCCEEDED", status.getString("state"))
    assertEquals(100, status.getInt("percent"))
  }

  @Test fun uploadResumesFromTheServersOffset() {
    // The server refuses a chunk at any other offset than the one it holds.
    server.addArtifact("s1", "a1", content.size.toLong(), content.copyOf(3 * 1024 * 1024))
    assertEquals(WorkInfo.State.SUCCEEDED, upload().state)
    assertArrayEquals(content, server.artifact("s1", "a1")!!.bytes.toByteArray())
  }

  @Test fun rejectedTokenFailsWithoutRetryAndIsRecorded() {
    server.addArtifact("s1", "a1", content.size.toLong())
    val info = upload("vencido")
    assertEquals(WorkInfo.State.FAILED, info.state)
    // One attempt means the rejected token ended the work as failed instead of scheduling a retry.
    assertEquals(1, info.runAttemptCount)
    val status = bridge.call { getUploadStatus("a1", it) }.map
    assertEquals("Sessão expirada", status.getString("error"))
    assertEquals("UPLOAD_WORKER", bridge.call { getDiagnostics(it) }.maps.single().getString("kind"))
  }

  @Test fun blankFieldRejectsTheUpload() {
    assertEquals("UPLOAD_QUEUE_FAILED", bridge.call { enqueueUpload(request("uploadUrl" to " "), it) }.code)
  }

  @Test fun retryUsesTheStoredRequestOrRebuildsItFromAFile() {
    // A stored request for a1 lets retryUpload requeue it under the unique work name capture-a1.
    UploadRequestStore.save(bridge.app, "a1", file.path, "s", "u", "f")
    assertEquals(true, bridge.call { retryUpload(request(), it) }.value)
    assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(bridge.app).getWorkInfosForUniqueWork("capture-a1").get().single().state)

    val inbox = File(bridge.app.filesDir, "inbox").apply { mkdirs() }
    val imported = File(inbox, "3f2a-conversa_1.zip").apply { writeText("zip") }
    // With no stored request for a2, retry finds the inbox file named by a prefix plus the
    // original name with its colon replaced by an underscore, and stores a new request for it.
    assertEquals(true, bridge.call { retryUpload(request("artifactId" to "a2", "originalFilename" to "conversa:1.zip"), it) }.value)
    assertEquals(imported.path, UploadRequestStore.load(bridge.app, "a2")!!.getString(ArtifactUploadWorker.KEY_FILE_PATH))

    // With no stored request and no matching inbox file, retry resolves false.
    assertEquals(false, bridge.call { retryUpload(request("artifactId" to "a3", "originalFilename" to "outra.zip"), it) }.value)
  }

  @Test fun statusIsNullForAnArtifactNeverQueued() {
    assertNull(bridge.call { getUploadStatus("nunca", it) }.value)
  }
}
