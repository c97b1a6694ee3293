package cn.velvofen.lsmusic

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs MainActivity under Robolectric against the server stand-in (stubs/), doing the host's part
 * Robolectric lacks: binding PlaybackService for the MediaController, starting WorkManager, a
 * connected network.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    var service: ServiceController<PlaybackService>? = null

    @Before fun hostParts() {
        // App singletons and WorkManager outlive a test's Application: start each test afresh
        for (type in listOf(MusicLibrary::class.java, ListeningLedger::class.java, NativeSession::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // FileProvider keeps the first test's file roots
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The view-model factory keeps the first test's Application (its files and preferences)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManager::class.java.classLoader!!.loadClass("androidx.work.impl.WorkManagerImpl").let {
            for (name in listOf("sDelegatedInstance", "sDefaultInstance")) it.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "cn.velvofen.lsmusic.androidx-startup")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork ?: android.net.Network::class.java.getDeclaredConstructor(Int::class.java).newInstance(1)
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        stub("POST", "/__stub/reset", "{}")
        // Compose's AndroidUiDispatcher.Main, which hands state changes on to the UI, outlives a test: when
        // Robolectric empties the main looper with its wake-up still queued, it would wait for ever. Queue it again
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val flags = listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").map { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true } }
        if (flags.any { it.getBoolean(ui) }) { flags.forEach { it.setBoolean(ui, false) }; ui.dispatch(EmptyCoroutineContext) {} }
    }

    fun bindService() {
        service?.destroy()
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), controller.get().onBind(intent))
        service = controller
    }

    /** Starts the app as a launch would, and waits past the update check. */
    fun launch(): ActivityScenario<MainActivity> {
        if (service == null) bindService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor { !updater().isBlocking }
        return scenario
    }

    /** Signs in through the sign-in form and waits for the signed-in app. */
    fun signIn(username: String = "tester", password: String = "test1234") {
        if (!::scenario.isInitialized) launch()
        waitForText("登录")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(username)
        fields[1].performTextInput(password)
        compose.onNodeWithText("登录").performClick()
        if (password == "test1234" || password == "spare1234") waitFor { model().profileReady }
    }

    internal fun updater(): AppUpdater {
        var value: AppUpdater? = null
        scenario.onActivity { value = MainActivity::class.java.getDeclaredField("updater").apply { isAccessible = true }.get(it) as AppUpdater }
        return value!!
    }

    fun model(): MusicViewModel {
        var value: MusicViewModel? = null
        scenario.onActivity { value = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) as MusicViewModel }
        return value!!
    }

    fun idle(millis: Long = 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(millis)
    }

    fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            idle()
        }
    }

    fun waitForText(text: String, seconds: Int = 20) = waitFor(seconds) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the node with this text once the screen shows it. */
    fun tapText(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Taps the node with this content description once the screen shows it. */
    fun tap(label: String) {
        waitFor { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performClick()
    }

    /** Talks to the stand-in's test hooks. */
    fun stub(method: String, path: String, body: String? = null): JSONObject {
        val connection = URL("https://player.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return try { JSONObject(connection.inputStream.bufferedReader().readText().ifBlank { "{}" }) } finally { connection.disconnect() }
    }

    /** Opens the settings sheet from the home header and taps one of its rows. */
    fun openSetting(row: String) {
        tap("设置")
        tapText(row)
    }

    /** Consumes audio at real speed, as a device's audio output would (Robolectric's AudioTrack takes it at once). */
    fun realTimeAudio() = ShadowAudioTrack.addAudioDataListener { _, data, format -> Thread.sleep(data.size * 500L / format.sampleRate / format.channelCount) }

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
        service?.destroy()
        service = null
    }

    /** The stand-in's audio for a track token, fetched with the app's session. */
    fun stubAudio(token: String): ByteArray = (URL("https://media.player.example/api/stream/$token").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Cookie", NativeSession.get(app).cookie()) }.inputStream.use { it.readBytes() }
}
