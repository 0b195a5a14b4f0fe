/*
 * Bridges JavaScript to native Android work: token storage, device details, a shared-file inbox,
 * launching one of two messaging packages, screen recording, SHA-256 hashing, background uploads
 * and error reports. Screen recording takes two steps: startScreenRecording saves the promise and
 * output path and opens the system consent screen, and the activity listener then settles that
 * promise and starts ScreenCaptureService. Most methods hand their body to runAsync, which
 * resolves the promise with the result or rejects it on any exception. Uploads are keyed by the
 * unique work name "capture-<artifactId>", so enqueue, retry and status all read and replace the
 * same chain.
 */
package com.cyvavik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest

class CaptureModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Non-null while a consent request is waiting; startScreenRecording refuses to start another
   * until the listener clears it.
   */
  private var capturePromise: Promise? = null
  /**
   * Written before consent is requested, because the listener needs it to start the service.
   */
  private var outputPath: String? = null

  private val listener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Other activity results that pass through the app are ignored.
      if (requestCode != CAPTURE_REQUEST) return
      val promise = capturePromise
      // Cleared before settling so the promise is settled only once and a new recording can be
      // requested.
      capturePromise = null
      if (resultCode != Activity.RESULT_OK || data == null) {
        promise?.reject("CAPTURE_DENIED", "A gravação da tela não foi autorizada.")
        return
      }
      runCatching {
        // If no path was set, error throws, and onFailure rejects with CAPTURE_START_FAILED.
        ScreenCaptureService.start(context, resultCode, data, outputPath ?: error("Destino ausente"))
      }.onSuccess { promise?.resolve(null) }
        .onFailure { promise?.reject("CAPTURE_START_FAILED", it.message, it) }
    }
  }

  /**
   * Registered once at construction so consent results reach this module.
   */
  init { context.addActivityEventListener(listener) }
  override fun getName() = "CaptureBridge"

  /**
   * A null return from the block resolves the promise with null.
   */
  @ReactMethod fun saveGuestToken(token: String, promise: Promise) = runAsync(promise) { TokenVault.save(context, token); null }
  @ReactMethod fun getToken(promise: Promise) = runAsync(promise) { TokenVault.read(context) }
  @ReactMethod fun clearToken(promise: Promise) = runAsync(promise) { TokenVault.clear(context); null }
  @ReactMethod fun getDeviceInfo(promise: Promise) {
    promise.resolve(Arguments.createMap().apply {
      putString("deviceLabel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
      putString("platformVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
      // The version is a fixed string, not read from the installed package.
      putString("appVersion", "0.3.3")
    })
  }
  /**
   * Runs on the calling thread, unlike the runAsync methods.
   */
  @ReactMethod fun hasPendingShare(promise: Promise) = promise.resolve(ImportInbox.hasPending(context))
  @ReactMethod fun consumeSharedFile(promise: Promise) = runAsync(promise) { ImportInbox.consume(context)?.let(::localFileMap) }

  @ReactMethod
  fun openWhatsApp(promise: Promise) {
    context.runOnUiQueueThread {
      // Packages are tried in list order, and the first whose launch intent resolves to an
      // activity wins.
      val launchIntent = listOf("com.whatsapp", "com.whatsapp.w4b").firstNotNullOfOrNull { packageName ->
        context.packageManager.getLaunchIntentForPackage(packageName)
          ?.takeIf { it.resolveActivity(context.packageManager) != null }
      }
      if (launchIntent == null) {
        // A missing app resolves false instead of rejecting.
        promise.resolve(false)
        return@runOnUiQueueThread
      }
      runCatching {
        val activity = context.currentActivity
        // Starting an activity from the application context requires a new task.
        if (activity == null) launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (activity ?: context).startActivity(launchIntent)
      }
        .onSuccess { promise.resolve(true) }
        .onFailure { promise.resolve(false) }
    }
  }

  @ReactMethod
  fun startScreenRecording(filename: String, promise: Promise) {
    // startActivityForResult needs a foreground activity to show the consent dialog.
    val activity = context.currentActivity ?: return promise.reject("NO_ACTIVITY", "Abra o aplicativo para iniciar a gravação.")
    if (capturePromise != null || ScreenCaptureService.isRecording()) return promise.reject("CAPTURE_ACTIVE", "Já existe uma gravação em andamento.")
    // Example: "my clip/1?.mp4" becomes "my_clip_1_.mp4", cut to 160 characters, so slashes cannot
    // add subdirectories.
    val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").take(160)
    val directory = File(context.filesDir, "recordings").apply { mkdirs() }
    outputPath = File(directory, safeName).absolutePath
    // The promise is not settled here; the listener settles it when consent returns.
    capturePromise = promise
    val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), CAPTURE_REQUEST)
  }

  @ReactMethod
  fun stopScreenRecording(promise: Promise) = runAsync(promise) {
    (ScreenCaptureService.stop() ?: error("Nenhuma gravação válida foi encontrada.")).let(::localFileMap)
  }

  @ReactMethod
  fun sha256(path: String, promise: Promise) = runAsync(promise) {
    // Reads the file in 1 MiB chunks, so it is never held in memory all at once.
    val digest = MessageDigest.getInstance("SHA-256")
    File(path).inputStream().buffered(1_048_576).use { input ->
      val buffer = ByteArray(1_048_576)
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters; for example, byte 0x0a
    // becomes "0a".
    digest.digest().joinToString("") { "%02x".format(it) }
  }

  @ReactMethod
  fun enqueueUpload(request: ReadableMap, promise: Promise) {
    // Runs synchronously on the bridge thread; any missing field or store failure rejects with
    // UPLOAD_QUEUE_FAILED.
    try {
      val artifactId = request.requireString("artifactId")
      // Persisting the request lets retryUpload reuse it later without the file details.
      val input = UploadRequestStore.save(
        context,
        artifactId,
        request.requireString("filePath"),
        request.requireString("sessionUrl"),
        request.requireString("uploadUrl"),
        request.requireString("finalizeUrl"),
      )
      val work = uploadWork(input)
      // REPLACE cancels unfinished work under the same name before enqueuing this one.
      WorkManager.getInstance(context).enqueueUniqueWork(workName(artifactId), ExistingWorkPolicy.REPLACE, work)
      promise.resolve(work.id.toString())
    } catch (error: Exception) {
      promise.reject("UPLOAD_QUEUE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun retryUpload(request: ReadableMap, promise: Promise) = runAsync(promise) {
    val artifactId = request.requireString("artifactId")
    val manager = WorkManager.getInstance(context)
    val latest = manager.getWorkInfosForUniqueWork(workName(artifactId)).get().lastOrNull()
    // Work that is still enqueued, blocked or running counts as in progress, so the method returns
    // true without enqueuing again.
    if (latest != null && !latest.state.isFinished) return@runAsync true

    // Without a stored request, rebuild it from the recording or the newest matching inbox file.
    val saved = UploadRequestStore.load(context, artifactId) ?: run {
      // Taking only the name drops any directory parts of the given filename.
      val originalName = File(request.requireString("originalFilename")).name
      // This cleanup differs from startScreenRecording's because it keeps spaces and allows 180
      // characters; the recording lookup on the next line uses the unsanitized name.
      val fileName = originalName.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(180)
      val recording = File(context.filesDir, "recordings/$originalName")
      // Matches inbox files ending in "-" plus the sanitized name, e.g. "a#b.mp4" matches
      // "x-a_b.mp4", and picks the most recently modified one.
      val imported = File(context.filesDir, "inbox").listFiles()
        ?.filter { it.isFile && it.name.endsWith("-$fileName") }
        ?.maxByOrNull { it.lastModified() }
      // A recording with the exact name takes precedence over an inbox file.
      val source = when {
        recording.isFile -> recording
        imported?.isFile == true -> imported
        else -> return@runAsync false
      }
      UploadRequestStore.save(
        context,
        artifactId,
        source.absolutePath,
        request.requireString("sessionUrl"),
        request.requireString("uploadUrl"),
        request.requireString("finalizeUrl"),
      )
    }
    // With no stored path or no file on disk, the method returns false and nothing is enqueued.
    val filePath = saved.getString(ArtifactUploadWorker.KEY_FILE_PATH) ?: return@runAsync false
    if (!File(filePath).exists()) return@runAsync false
    manager.enqueueUniqueWork(workName(artifactId), ExistingWorkPolicy.REPLACE, uploadWork(saved))
    true
  }

  @ReactMethod
  fun getUploadStatus(artifactId: String, promise: Promise) = runAsync(promise) {
    // Null when no work was ever enqueued for this artifact.
    val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName(artifactId)).get().lastOrNull()
      ?: return@runAsync null
    Arguments.createMap().apply {
      putString("state", info.state.name)
      // A finished worker reports its progress in outputData, and a running one reports it in
      // progress.
      putInt("percent", info.progress.getInt("progress", info.outputData.getInt("progress", 0)))
      // uploadedBytes is read only from progress, so it shows 0 once the work has finished.
      putDouble("uploadedBytes", info.progress.getLong("uploadedBytes", 0).toDouble())
      // An error in the output data takes precedence over one reported in progress.
      putString("error", info.outputData.getString("error") ?: info.progress.getString("error"))
    }
  }

  @ReactMethod
  fun getDiagnostics(promise: Promise) = runAsync(promise) { CrashReportStore.pending(context) }

  @ReactMethod
  fun acknowledgeDiagnostics(ids: ReadableArray, promise: Promise) = runAsync(promise) {
    // Null entries are dropped, and the set removes duplicate ids.
    CrashReportStore.acknowledge(context, List(ids.size()) { ids.getString(it) }.filterNotNull().toSet())
    null
  }

  @ReactMethod
  fun recordJsError(message: String, stack: String?, fatal: Boolean, promise: Promise) = runAsync(promise) {
    CrashReportStore.record(context, if (fatal) "JAVASCRIPT_FATAL" else "JAVASCRIPT", message, stack)
    null
  }

  /**
   * Blocks the JS thread until the record call returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun recordJsErrorSync(message: String, stack: String?, fatal: Boolean): Boolean {
    CrashReportStore.record(context, if (fatal) "JAVASCRIPT_FATAL" else "JAVASCRIPT", message, stack)
    return true
  }

  /**
   * The worker runs only on a connected network.
   */
  private fun uploadWork(input: Data): OneTimeWorkRequest =
    OneTimeWorkRequest.Builder(ArtifactUploadWorker::class.java)
      .setInputData(input)
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .addTag("capture-upload")
      .build()

  private fun workName(artifactId: String) = "capture-$artifactId"
  /**
   * A null, empty or blank field throws IllegalStateException naming the field, which callers turn
   * into a rejection.
   */
  private fun ReadableMap.requireString(name: String) = getString(name)?.takeIf { it.isNotBlank() } ?: error("Campo $name ausente")

  private fun localFileMap(file: LocalFile): WritableMap = Arguments.createMap().apply {
    putString("path", file.path)
    putString("name", file.name)
    putString("mimeType", file.mimeType)
    // Size is sent as a double because bridge maps take no long values.
    putDouble("size", file.size.toDouble())
  }

  private fun runAsync(promise: Promise, action: () -> Any?) {
    // Starts one unpooled thread per call; any exception becomes NATIVE_OPERATION_FAILED.
    Thread {
      runCatching(action).onSuccess { promise.resolve(it) }
        .onFailure { promise.reject("NATIVE_OPERATION_FAILED", it.message, it) }
    }.start()
  }

  /**
   * Must match the check in the listener, or consent results are ignored.
   */
  companion object { private const val CAPTURE_REQUEST = 9172 }
}
