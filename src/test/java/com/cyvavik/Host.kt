package com.cyvavik

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.jni.HybridData
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import java.net.URL
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The bridge's maps are JNI objects on a device; on the JVM they are Java-only ones. */
@Implements(com.facebook.react.bridge.Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** React Native's native libraries are the device's part: loading them does nothing on the JVM. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping) = Unit
    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
  }
}

@Implements(NativeLoader::class)
class ShadowNativeLoader {
  companion object {
    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
  }
}

/** Hermes, the JS engine, is native: its handle is an empty one on the JVM. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation fun initHybrid(debug: Boolean): HybridData = HybridData()
  }
}

/** A promise that the tests wait on, as the JS side would. */
class Call : Promise {
  private val done = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    done.countDown()
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code ?: "ERROR"
    done.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)

  /** Waits for the call to settle, running the main looper meanwhile. */
  fun await(): Call = apply {
    repeat(3000) {
      if (done.await(10, TimeUnit.MILLISECONDS)) return this
      shadowOf(Looper.getMainLooper()).idle()
    }
    error("A chamada não terminou")
  }

  val map: ReadableMap get() = value as ReadableMap
  val maps: List<ReadableMap> get() = (value as ReadableArray).let { array -> List(array.size()) { array.getMap(it)!! } }
}

/** The React context that React Native gives the app's packages, with the module that CapturePackage gives it. */
class Bridge {
  val app: Application = RuntimeEnvironment.getApplication()
  val context = BridgeReactContext(app).apply {
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
  }
  val module = CapturePackage().createNativeModules(context).single() as CaptureModule

  init {
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    installAndroidHttp()
  }

  /** Calls the module as the bridge does and waits for the promise. */
  fun call(method: CaptureModule.(Promise) -> Unit): Call = Call().also { module.method(it) }.await()
}

/** The request that the app's JavaScript gives enqueueUpload for an artifact of a session. */
fun uploadRequest(baseUrl: String, sessionId: String, artifactId: String, filePath: String): JavaOnlyMap {
  val artifactUrl = "$baseUrl/sessions/$sessionId/artifacts/$artifactId"
  return JavaOnlyMap.of(
    "artifactId", artifactId,
    "filePath", filePath,
    "sessionUrl", "$baseUrl/sessions/$sessionId",
    "uploadUrl", artifactUrl,
    "finalizeUrl", "$artifactUrl/finalize",
  )
}

/** Lets the queued work run, as a device with a network would, and waits for it to finish. */
fun Bridge.runWork(id: String): WorkInfo {
  WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(UUID.fromString(id))
  repeat(3000) {
    val info = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(id)).get()!!
    if (info.state.isFinished) return info
    Thread.sleep(10)
  }
  error("O envio não terminou")
}

/**
 * The JDK's HttpURLConnection refuses PATCH; Android's own handler, which android-all ships, takes it
 * as on a device. A JVM takes one handler factory, so it is installed once.
 */
private fun installAndroidHttp() {
  if (System.getProperty("capture.http") != null) return
  System.setProperty("capture.http", "android")
  val handler = Class.forName("com.android.okhttp.HttpHandler", true, Thread.currentThread().contextClassLoader)
    .getConstructor().newInstance() as URLStreamHandler
  URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") handler else null }
}
