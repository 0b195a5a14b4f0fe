/*
 * Hosts the React Native root component and forwards share intents to ImportInbox, both at launch
 * and when a new intent reaches the running activity.
 */
package com.cyvavik

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ImportInbox.captureIntent(this, intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes getIntent return the newest intent; captureIntent then clears that same object's
    // action, so it is not captured again.
    setIntent(intent)
    ImportInbox.captureIntent(this, intent)
  }

  override fun getMainComponentName(): String = "CyvaVik"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled,
    )
}
