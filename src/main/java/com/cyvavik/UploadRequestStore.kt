package com.cyvavik

import android.content.Context
import androidx.work.Data
import org.json.JSONObject

/** Keeps each artifact's upload request until its upload is finalized, also across restarts. */
object UploadRequestStore {
  private const val PREFS = "upload_requests"

  /** Stores the request and gives the worker's input under ArtifactUploadWorker's keys. */
  fun save(
    context: Context,
    artifactId: String,
    filePath: String,
    sessionUrl: String,
    uploadUrl: String,
    finalizeUrl: String,
  ): Data {
    val request = JSONObject().apply {
      put(ArtifactUploadWorker.KEY_ARTIFACT_ID, artifactId)
      put(ArtifactUploadWorker.KEY_FILE_PATH, filePath)
      put(ArtifactUploadWorker.KEY_SESSION_URL, sessionUrl)
      put(ArtifactUploadWorker.KEY_UPLOAD_URL, uploadUrl)
      put(ArtifactUploadWorker.KEY_FINALIZE_URL, finalizeUrl)
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(artifactId, request.toString()).commit()
    return toData(request)
  }

  fun load(context: Context, artifactId: String): Data? {
    val encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(artifactId, null)
      ?: return null
    // Unparseable stored data counts as no request.
    return runCatching { toData(JSONObject(encoded)) }.getOrNull()
  }

  fun remove(context: Context, artifactId: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(artifactId).commit()
  }

  private fun toData(request: JSONObject): Data =
    Data.Builder().apply { request.keys().forEach { putString(it, request.getString(it)) } }.build()
}
