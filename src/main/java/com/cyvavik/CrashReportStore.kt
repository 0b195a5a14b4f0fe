/*
 * Keeps a small rolling log of diagnostic reports as one JSON array string in SharedPreferences
 * and hands it to the React Native side. Reports come from a process-wide uncaught-exception hook
 * and from upload-worker failures. record appends a report and trims the log to the newest
 * entries. pending copies every stored entry into a bridge array without removing any. acknowledge
 * deletes entries by id once the caller confirms them. All three are synchronized on the object,
 * so their read-modify-write cycles do not interleave within the process.
 */
package com.cyvavik

import android.content.Context
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CrashReportStore {
  private const val PREFS = "mobile_diagnostics"
  private const val KEY_REPORTS = "reports"
  /**
   * Each write keeps only the newest MAX_REPORTS entries, so the oldest reports drop off first.
   */
  private const val MAX_REPORTS = 12
  private const val MAX_MESSAGE = 2_000
  private const val MAX_STACK = 20_000

  fun install(context: Context) {
    // Read before replacing so that every crash is still passed on to whatever handler was
    // installed before this one.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching {
        record(
          context = context,
          kind = "NATIVE_CRASH",
          message = "${error::class.java.simpleName}: ${error.message.orEmpty()}",
          stack = "Thread: ${thread.name}\n${error.stackTraceToString()}",
        )
      }
      previous?.uncaughtException(thread, error)
    }
  }

  fun recordUploadFailure(context: Context, artifactId: String, message: String, attempt: Int) {
    record(
      context = context,
      kind = "UPLOAD_WORKER",
      message = "Falha no envio do artefato ${artifactId.take(12)} na tentativa ${attempt + 1}: $message",
      stack = null,
    )
  }

  @Synchronized
  fun record(context: Context, kind: String, message: String, stack: String?) {
    val reports = stored(context)
    val item = JSONObject().apply {
      put("id", UUID.randomUUID().toString())
      put("kind", kind.take(40))
      put("message", message.take(MAX_MESSAGE))
      // A missing stack is stored as JSON null, which pending maps back to a null string.
      put("stack", stack?.take(MAX_STACK) ?: JSONObject.NULL)
      put("occurredAt", utcNow())
      put("appVersion", "0.3.3")
      put("device", "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    }
    reports.put(item)

    val bounded = JSONArray()
    // The start index skips the overflow: with 13 entries after the put, index 0 is dropped and
    // indexes 1 through 12 are kept; with 12 or fewer, maxOf makes it 0.
    for (index in maxOf(0, reports.length() - MAX_REPORTS) until reports.length()) {
      bounded.put(reports.getJSONObject(index))
    }
    // commit writes synchronously, because record also runs inside the crash handler and the
    // process may end right after it returns.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_REPORTS, bounded.toString())
      .commit()
  }

  @Synchronized
  fun pending(context: Context): WritableArray {
    val result = Arguments.createArray()
    val reports = stored(context)
    for (index in 0 until reports.length()) {
      val item = reports.getJSONObject(index)
      result.pushMap(Arguments.createMap().apply {
        putString("id", item.getString("id"))
        putString("kind", item.getString("kind"))
        putString("message", item.getString("message"))
        putString("stack", if (item.isNull("stack")) null else item.getString("stack"))
        putString("occurredAt", item.getString("occurredAt"))
        putString("appVersion", item.getString("appVersion"))
        putString("device", item.getString("device"))
      })
    }
    return result
  }

  @Synchronized
  fun acknowledge(context: Context, ids: Set<String>) {
    // An empty set would only rewrite the same contents.
    if (ids.isEmpty()) return
    val reports = stored(context)
    val retained = JSONArray()
    for (index in 0 until reports.length()) {
      val item = reports.getJSONObject(index)
      if (item.optString("id") !in ids) retained.put(item)
    }
    // apply writes to disk in the background, but SharedPreferences updates its in-memory copy at
    // once, so a following stored() already sees the removal.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_REPORTS, retained.toString())
      .apply()
  }

  private fun stored(context: Context): JSONArray {
    val encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REPORTS, null)
      ?: return JSONArray()
    // Unparseable stored text is treated as an empty log, and the next record overwrites it.
    return runCatching { JSONArray(encoded) }.getOrDefault(JSONArray())
  }

  /**
   * Formats the current instant as an ISO-8601 UTC timestamp with milliseconds; a fresh formatter
   * is built per call because SimpleDateFormat is not thread-safe.
   */
  private fun utcNow(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())
}
