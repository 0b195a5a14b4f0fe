package com.cyvavik

import android.content.Context

/** Keeps the guest session token that the module and the upload worker share. */
object TokenVault {
  private const val PREFS = "guest_session"
  private const val KEY_TOKEN = "token"

  fun save(context: Context, token: String) {
    // commit() stores the token before the call settles, so a worker started right after reads it.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit()
  }

  fun read(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

  fun clear(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit()
  }
}
