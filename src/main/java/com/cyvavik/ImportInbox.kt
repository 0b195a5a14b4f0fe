/*
 * Receives ACTION_SEND shares, copies the streamed content into filesDir/inbox on a background
 * thread and hands the result to a single consumer. captureIntent starts the copy and keeps its
 * Future in memory. A successful copy also writes its metadata to SharedPreferences, so a finished
 * import survives process death. consume first waits on the in-memory future, then falls back to
 * the persisted record, and clears that record either way. pendingUri stops a redelivered share
 * from starting a second copy.
 */
package com.cyvavik

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Copies a shared file into private storage and keeps it pending until it is consumed. */
object ImportInbox {
  private const val PREFS = "shared_export_inbox"
  private const val KEY_PATH = "path"
  private const val KEY_NAME = "name"
  private const val KEY_MIME = "mime"
  private const val KEY_SIZE = "size"

  /**
   * A single thread runs the copies one at a time, in submission order.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  @Volatile private var pendingCopy: Future<LocalFile>? = null
  @Volatile private var pendingUri: String? = null
  private val consumeLock = Any()

  @Synchronized
  fun captureIntent(context: Context, intent: Intent?) {
    // Besides unrelated intents, this also ignores an intent whose action was cleared at the end
    // of an earlier capture.
    if (intent?.action != Intent.ACTION_SEND) return
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    } ?: return

    // A redelivered intent whose copy is still running must not start a second copy.
    val identity = uri.toString()
    if (identity == pendingUri && pendingCopy?.isDone == false) return
    pendingUri = identity

    // The copy can outlive the activity, so only the application context is kept.
    val appContext = context.applicationContext
    val mime = intent.type
    pendingCopy = executor.submit(Callable {
      try {
        copyToInbox(appContext, uri, mime).also { savePending(appContext, it) }
      } finally {
        // Cleared even when the copy fails, so sharing the same URI again starts a new copy.
        pendingUri = null
      }
    })
    // The intent is a one-shot payload.
    intent.action = null
  }

  /**
   * Also true while a copy is still running, or after one has failed and not yet been consumed;
   * consume may then block, throw or return null.
   */
  fun hasPending(context: Context): Boolean =
    pendingCopy != null || loadPending(context) != null

  fun consume(context: Context): LocalFile? {
    synchronized(consumeLock) {
      val task = pendingCopy
      val copied = try {
        // Blocks until the copy ends; Future.get rethrows a copy failure wrapped in
        // ExecutionException.
        task?.get()
      } finally {
        // A newer share may have replaced the future while this one was loading. A failed copy is
        // cleared too, so it is reported once.
        if (task === pendingCopy) pendingCopy = null
      }
      // Clearing the record here also removes the record this same copy just saved, so each import
      // is handed out once.
      val file = copied ?: loadPending(context) ?: return null
      clearPending(context)
      return file
    }
  }

  private fun copyToInbox(context: Context, uri: Uri, suppliedMime: String?): LocalFile {
    // The MIME type comes from the intent first, then the content resolver, then a generic binary
    // type.
    val mime = suppliedMime ?: context.contentResolver.getType(uri) ?: "application/octet-stream"
    val name = displayName(context, uri)
      ?: "conversa-${System.currentTimeMillis()}.zip"
    // Only the last path segment is kept, and any other character becomes an underscore, so
    // "a/b:c.zip" becomes "b_c.zip", cut to 180 characters; LocalFile still reports the
    // unsanitized name.
    val safeName = name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._ -]"), "_").take(180)
    val directory = File(context.filesDir, "inbox").apply { mkdirs() }
    // The UUID prefix keeps two shares with the same name from overwriting each other.
    val output = File(directory, "${UUID.randomUUID()}-$safeName")

    try {
      context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(output).buffered(DEFAULT_BUFFER_SIZE * 128).use { result ->
          input.copyTo(result, DEFAULT_BUFFER_SIZE * 128)
        }
      } ?: throw IllegalStateException("O Android não permitiu ler o arquivo compartilhado.")
      return LocalFile(output.absolutePath, name, mime, output.length())
    } catch (error: Exception) {
      // A partial file is removed before the error propagates, so failed copies leave no orphans.
      output.delete()
      throw error
    }
  }

  private fun savePending(context: Context, file: LocalFile) {
    // commit writes synchronously, so the record is on disk before the future completes.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PATH, file.path)
      .putString(KEY_NAME, file.name)
      .putString(KEY_MIME, file.mimeType)
      .putLong(KEY_SIZE, file.size)
      .commit()
  }

  private fun loadPending(context: Context): LocalFile? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val path = prefs.getString(KEY_PATH, null) ?: return null
    val file = File(path)
    // A record whose file has disappeared is dropped rather than returned.
    if (!file.exists()) {
      clearPending(context)
      return null
    }
    return LocalFile(
      path = file.absolutePath,
      name = prefs.getString(KEY_NAME, file.name) ?: file.name,
      mimeType = prefs.getString(KEY_MIME, "application/octet-stream") ?: "application/octet-stream",
      size = prefs.getLong(KEY_SIZE, file.length()),
    )
  }

  private fun clearPending(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
  }

  private fun displayName(context: Context, uri: Uri): String? {
    var cursor: Cursor? = null
    return try {
      cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      // Reads only the first row's display name; any query failure yields null, so the caller
      // generates a name instead.
      if (cursor?.moveToFirst() == true) cursor.getString(0) else null
    } catch (_: Exception) {
      null
    } finally {
      cursor?.close()
    }
  }
}
