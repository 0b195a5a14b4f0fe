/*
 * Uploads one local file to a server as a resumable WorkManager job, running in the foreground
 * with a progress notification. doWork reads the artifact id, file path and three URLs from its
 * input data, plus a token from TokenVault. It asks the session URL how many bytes the server
 * already holds, then sends the rest in PATCH chunks from that offset. It reports progress after
 * each chunk, and once the loop ends it POSTs to the finalize URL and removes the stored request.
 * Every HTTP call goes through open and checkResponse, which turn 401/403 into a non-retried
 * failure and any other non-2xx status into a retryable error.
 */
package com.cyvavik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ArtifactUploadWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

  override suspend fun doWork(): Result {
    // A missing input key ends the work with failure, not retry, since rerunning with the same
    // input data cannot help.
    val artifactId = inputData.getString(KEY_ARTIFACT_ID) ?: return Result.failure()
    val filePath = inputData.getString(KEY_FILE_PATH) ?: return Result.failure()
    val file = File(filePath)
    val sessionUrl = inputData.getString(KEY_SESSION_URL) ?: return Result.failure()
    val uploadUrl = inputData.getString(KEY_UPLOAD_URL) ?: return Result.failure()
    val finalizeUrl = inputData.getString(KEY_FINALIZE_URL) ?: return Result.failure()
    val token = TokenVault.read(applicationContext)
      ?: return Result.failure(workDataOf("error" to "Sessão expirada"))

    if (!file.exists()) {
      return Result.failure(workDataOf("error" to "Arquivo local não encontrado"))
    }

    return try {
      val name = file.name
      setForeground(foregroundInfo(0, name))
      // Resume from the byte count the server already holds.
      var offset = remoteOffset(sessionUrl, artifactId, token)
      // The server holding more bytes than the local file has means there is no valid point to
      // resume from, so this fails without retry.
      if (offset > file.length()) {
        return Result.failure(workDataOf("error" to "Posição remota inválida"))
      }

      RandomAccessFile(file, "r").use { input ->
        val buffer = ByteArray(CHUNK_BYTES)
        while (offset < file.length()) {
          // Returning retry here is safe mid-file: the next run asks the server for its offset
          // again and resumes from there.
          if (isStopped) return Result.retry()
          input.seek(offset)
          // For a 5 MiB file at offset 4 MiB, the length is min(2 MiB, 1 MiB), so the last chunk
          // is 1 MiB.
          val length = minOf(buffer.size.toLong(), file.length() - offset).toInt()
          val read = input.read(buffer, 0, length)
          if (read <= 0) break
          patch(uploadUrl, token, offset, buffer, read)
          offset += read
          // Multiplying before dividing keeps integer precision: with 3 MiB sent of 5 MiB, 300 MiB
          // / 5 MiB gives 60.
          val progress = ((offset * 100L) / file.length()).toInt()
          setProgress(workDataOf("progress" to progress, "uploadedBytes" to offset))
          setForeground(foregroundInfo(progress, name))
        }
      }

      // Finalize runs whenever the loop ends, including an early break on a zero read.
      post(finalizeUrl, token)
      UploadRequestStore.remove(applicationContext, artifactId)
      return Result.success(workDataOf("progress" to 100))
    } catch (error: UnauthorizedException) {
      CrashReportStore.recordUploadFailure(applicationContext, artifactId, "Sessão expirada", runAttemptCount)
      return Result.failure(workDataOf("error" to "Sessão expirada"))
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      val message = error.message ?: error.javaClass.simpleName.ifBlank { "Falha no envio" }
      CrashReportStore.recordUploadFailure(applicationContext, artifactId, message, runAttemptCount)
      setProgress(workDataOf("error" to message, "attempt" to runAttemptCount))
      // runAttemptCount starts at 0, so attempts 0 through 7 retry and the ninth run fails for
      // good.
      if (runAttemptCount < 8) Result.retry() else Result.failure(workDataOf("error" to message))
    }
  }

  /**
   * A READY artifact reports its full byteSize, so doWork skips the chunk loop and only finalizes.
   * An id absent from the session throws, which takes the retry path.
   */
  private fun remoteOffset(url: String, artifactId: String, token: String): Long {
    val json = request(url, "GET", token)
    val artifacts = JSONObject(json).getJSONObject("session").getJSONArray("artifacts")
    for (i in 0 until artifacts.length()) {
      val item = artifacts.getJSONObject(i)
      if (item.getString("id") != artifactId) continue
      return if (item.getString("status") == "READY") item.getLong("byteSize") else item.getLong("uploadedByteSize")
    }
    throw IllegalStateException("Arquivo remoto não encontrado")
  }

  private fun patch(url: String, token: String, offset: Long, bytes: ByteArray, count: Int) {
    val connection = open(url, "PATCH", token)
    connection.setRequestProperty("Content-Type", "application/octet-stream")
    connection.setRequestProperty("Upload-Offset", offset.toString())
    // Fixed-length streaming sends exactly count bytes and avoids buffering the whole body in the
    // connection.
    connection.setFixedLengthStreamingMode(count.toLong())
    connection.doOutput = true
    connection.outputStream.use { it.write(bytes, 0, count) }
    checkResponse(connection)
  }

  private fun post(url: String, token: String) {
    val connection = open(url, "POST", token)
    connection.setRequestProperty("Content-Type", "application/json")
    val body = "{}".toByteArray()
    connection.setFixedLengthStreamingMode(body.size)
    connection.doOutput = true
    connection.outputStream.use { it.write(body) }
    checkResponse(connection)
  }

  /**
   * Used for the body-less GET: the response text comes from checkResponse.
   */
  private fun request(url: String, method: String, token: String): String =
    checkResponse(open(url, method, token))

  private fun open(url: String, method: String, token: String): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 30_000
    connection.readTimeout = 90_000
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.setRequestProperty("X-Client-Platform", "mobile")
    connection.setRequestProperty("Accept", "application/json")
    return connection
  }

  private fun checkResponse(connection: HttpURLConnection): String {
    val status = connection.responseCode
    // errorStream can be null, in which case orEmpty leaves the response as an empty string.
    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
    val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    connection.disconnect()
    // The status is checked only after the body has been read and the connection closed, so no
    // stream stays open when this throws.
    if (status == 401 || status == 403) throw UnauthorizedException()
    if (status !in 200..299) throw IllegalStateException("Servidor recusou o envio ($status): ${response.take(240)}")
    return response
  }

  private fun foregroundInfo(progress: Int, filename: String): ForegroundInfo {
    // The channel is created again on every update. Creating a channel that already exists with
    // the same values does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(
          NotificationChannel(CHANNEL_ID, "Envio de evidências", NotificationManager.IMPORTANCE_LOW),
        )
    }
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle("Enviando pelo Importador Whats por Feedeliza")
      .setContentText("$filename · $progress%")
      .setProgress(100, progress, false)
      .setOngoing(true)
      .build()
    // id is this work's UUID, and masking its hash to 8 bits gives 2400..2655. The id stays the
    // same for the whole run, so each update replaces the same notification.
    val notificationId = 2400 + (id.hashCode() and 0xFF)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android Q on, the foreground service type must be declared, here as data sync.
      ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(notificationId, notification)
    }
  }

  /**
   * Kept separate from other errors so that auth failures end the work instead of counting toward
   * retries.
   */
  private class UnauthorizedException : Exception()

  companion object {
    const val KEY_ARTIFACT_ID = "artifact_id"
    const val KEY_FILE_PATH = "file_path"
    const val KEY_SESSION_URL = "session_url"
    const val KEY_UPLOAD_URL = "upload_url"
    const val KEY_FINALIZE_URL = "finalize_url"
    /**
     * 2,097,152 bytes per PATCH request.
     */
    private const val CHUNK_BYTES = 2 * 1024 * 1024
    private const val CHANNEL_ID = "artifact_upload"
  }
}
