package com.cyvavik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File

/** Records the screen into an MP4 file through a media projection, as a foreground service. */
class ScreenCaptureService : Service() {
  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var recorder: MediaRecorder? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Android 14 gives a projection only to a service that is already in the foreground.
    goForeground()
    val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_DATA, Intent::class.java) }
    val path = intent?.getStringExtra(EXTRA_OUTPUT)
    val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val granted = if (data != null && path != null) {
      manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data)
    } else {
      null
    }
    // A projection that the system refuses ends the service without a recording.
    if (granted == null || path == null) {
      finish()
      return START_NOT_STICKY
    }
    runCatching { record(granted, path) }.onFailure { finish() }
    return START_NOT_STICKY
  }

  private fun record(granted: MediaProjection, path: String) {
    projection = granted
    val metrics = resources.displayMetrics
    // Video encoders need even dimensions.
    val width = metrics.widthPixels / 2 * 2
    val height = metrics.heightPixels / 2 * 2
    val mediaRecorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder())
    recorder = mediaRecorder
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
    mediaRecorder.setVideoSize(width, height)
    mediaRecorder.setVideoFrameRate(30)
    mediaRecorder.setVideoEncodingBitRate(6_000_000)
    mediaRecorder.setOutputFile(path)
    mediaRecorder.prepare()
    // Android 14 requires the callback before the virtual display is created. The system stops the
    // projection when the user ends the capture, and the recording ends with it.
    granted.registerCallback(object : MediaProjection.Callback() {
      override fun onStop() = finish()
    }, Handler(Looper.getMainLooper()))
    display = granted.createVirtualDisplay(
      "captura", width, height, metrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.surface, null, null,
    )
    mediaRecorder.start()
    outputPath = path
    current = this
  }

  private fun goForeground() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Gravação de tela", NotificationManager.IMPORTANCE_LOW),
      )
    }
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setContentTitle("Gravando a tela")
      .setOngoing(true)
      .build()
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
  }

  /** Ends the recording, releases what it holds and stops the service. It may run more than once. */
  @Synchronized
  private fun finish() {
    if (current === this) current = null
    recorder?.let { active ->
      recorder = null
      // stop() throws when no frame was recorded, and the file is then left empty.
      runCatching { active.stop() }
      active.release()
    }
    display?.release()
    display = null
    // stop() calls onStop, which finds nothing left to release.
    projection?.let { active ->
      projection = null
      active.stop()
    }
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object {
    private const val EXTRA_RESULT_CODE = "result_code"
    private const val EXTRA_DATA = "data"
    private const val EXTRA_OUTPUT = "output_path"
    private const val CHANNEL_ID = "screen_capture"
    private const val NOTIFICATION_ID = 2300
    @Volatile private var current: ScreenCaptureService? = null
    @Volatile private var outputPath: String? = null

    fun start(context: Context, resultCode: Int, data: Intent, outputPath: String) {
      val intent = Intent(context, ScreenCaptureService::class.java)
        .putExtra(EXTRA_RESULT_CODE, resultCode)
        .putExtra(EXTRA_DATA, data)
        .putExtra(EXTRA_OUTPUT, outputPath)
      ContextCompat.startForegroundService(context, intent)
    }

    fun isRecording(): Boolean = current != null

    /** Gives the recorded file, or null when no recording wrote anything. */
    fun stop(): LocalFile? {
      current?.finish()
      val file = File(outputPath ?: return null)
      outputPath = null
      if (!file.isFile || file.length() == 0L) return null
      return LocalFile(file.absolutePath, file.name, "video/mp4", file.length())
    }
  }
}
