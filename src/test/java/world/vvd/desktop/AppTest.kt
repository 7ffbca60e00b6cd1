/*
 * Robolectric tests that launch MainActivity from its launch intent and check, end to end, four
 * things: its WebView gets a RustWebChromeClient, WebAuthPlugin opens and settles auth tabs,
 * TauriActivity forwards lifecycle events and launcher results to every registered plugin, and the
 * chrome client answers permission, file and JS dialog requests. AppTest supplies the shared
 * launch and lookup helpers that each subclass uses. PluginManager is a singleton object, so its
 * activity and plugin map are cleared before every test to keep one test's launch from leaking
 * into the next.
 */
package world.vvd.desktop

import android.Manifest.permission.*
import android.app.Activity
import android.app.Activity.*
import android.app.PendingIntent
import android.content.DialogInterface.*
import android.content.Intent
import android.content.Intent.*
import android.content.pm.PackageManager.*
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import androidx.activity.result.IntentSenderRequest
import app.tauri.plugin.*
import java.util.Locale
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetPluginManager() {
        // With b null, the next launch is the first to claim PluginManager, which
        // resultsOfTheFirstActivitysLaunchersReachEveryPlugin relies on.
        PluginManager.b = null
        PluginManager.c.clear()
    }

    /** Starts MainActivity from the launch intent, as Android's launcher does. */
    fun launch() = RuntimeEnvironment.getApplication().let { app ->
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup()
    }

    /**
     * WryActivity sets the WebView as the sole content view, so it is the first child of
     * android.R.id.content.
     */
    fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun MainActivity.client() = shadowOf(webView()).webChromeClient!!
}

class StartTest : AppTest() {
    @Test
    fun launchIntentStartsMainActivityWithWebViewAndPlugins() {
        // setup() drives create, start and resume, so the activity is resumed on return.
        val activity = launch().get()
        assertTrue(activity.isResumed)
        assertTrue(activity.client() is RustWebChromeClient)
        assertSame(activity, PluginManager.b)
        // All three result launchers must be registered by the time setup() returns.
        with(PluginManager) { listOf(startActivityForResultLauncher, requestPermissionsLauncher, startIntentSenderForResultLauncher) }.forEach(::assertNotNull)
        assertTrue(PluginManager.c["web-auth"]!!.instance is WebAuthPlugin)
    }
}

class WebAuthPluginTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val resolved = ArrayList<JSObject>()
    private val rejected = ArrayList<String>()

    private fun openAuthTab(url: String) = (PluginManager.c["web-auth"]!!.instance as WebAuthPlugin).openAuthTab(
        Invoke("""{"url":"$url","callbackScheme":"MyApp"}""", { resolved += it }, { rejected += it })
    )

    /**
     * Delivers a VIEW intent through onNewIntent, the way the browser's redirect back to the app
     * arrives.
     */
    private fun redirect(data: String) = controller.newIntent(Intent(ACTION_VIEW, Uri.parse(data)))

    @Before
    fun start() {
        controller = launch()
    }

    @Test
    fun openAuthTabStartsCustomTabAndResolvesOnCallbackRedirect() {
        openAuthTab("https://a.b/auth")
        val tab = shadowOf(controller.get()).nextStartedActivity
        assertEquals(ACTION_VIEW to "https://a.b/auth", tab.action to tab.dataString)
        // NO_HISTORY keeps the tab activity out of the back stack after the user leaves it.
        assertTrue(tab.flags and FLAG_ACTIVITY_NO_HISTORY != 0)
        // The session extra marks the intent as a Custom Tabs request.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        // The browser headers carry the default locale, for example en-US, as Accept-Language.
        val headers = tab.getBundleExtra("com.android.browser.headers")!!
        assertEquals(Locale.getDefault().toLanguageTag(), headers.getString("Accept-Language"))
        // A redirect with another scheme is ignored and leaves the tab pending.
        redirect("other://done")
        assertEquals(0, resolved.size)
        redirect("myapp://done?code=1")
        assertEquals("myapp://done?code=1", resolved.single().getString("url"))
    }

    @Test
    fun openAuthTabRejectsUnsupportedSchemeAndUnstartableTab() {
        openAuthTab("https://a.b/auth")
        // The ftp call is rejected at once without ending the first tab, whose redirect still
        // resolves.
        openAuthTab("ftp://x")
        redirect("MYAPP://done")
        assertEquals("MYAPP://done", resolved.single().getString("url"))
        // Makes starting an intent that no activity resolves throw, so the next tab cannot start.
        shadowOf(controller.get().application).checkActivities(true)
        openAuthTab("https://a.b/auth")
        assertEquals(listOf("web_auth_failed:unsupported_url_scheme", "web_auth_failed:could_not_start"), rejected)
    }

    @Test
    fun openAuthTabCancelsOnSecondCallAndOnReturnWithoutRedirect() {
        openAuthTab("https://a.b/auth")
        // Opening a second tab settles the first as cancelled.
        openAuthTab("https://a.b/auth")
        assertEquals(1, resolved.size)
        // Returning to the app with no redirect cancels the second tab.
        controller.pause().resume()
        assertEquals(listOf(true, true), resolved.map { it.getBoolean("cancelled") })
    }
}

/** A caller's plugin: records what reaches it. */
class RecordingPlugin(activity: Activity) : Plugin(activity) {
    /**
     * Records each callback in arrival order. Stop and start have no hook here, so they add
     * nothing.
     */
    val events = ArrayList<String>()
    override fun onNewIntent(intent: Intent) { events += "newIntent ${intent.action}" }
    override fun onPause() { events += "pause" }
    override fun onResume() { events += "resume" }
    override fun onConfigurationChanged(newConfig: Configuration) { events += "config ${newConfig.orientation}" }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { events += "result $requestCode $resultCode ${data?.action}" }
    override fun onRequestPermissionsResult(requestCode: Int, result: Map<String, Boolean>) { events += "permissions $requestCode $result" }
    override fun triggerOnDestroy(activity: Activity) { events += "destroy" }
    override fun triggerOnRestart(activity: Activity) { events += "restart" }
}

class TauriActivityTest : AppTest() {
    /**
     * Registered after launch, next to web-auth, so it sees only later events.
     */
    private fun record(activity: Activity) = RecordingPlugin(activity).also { PluginManager.c["rec"] = PluginHandle(it) }

    @Test
    fun lifecycleEventsReachEveryPlugin() {
        val controller = launch()
        val plugin = record(controller.get())
        // A copy of the current configuration with only the orientation changed.
        // ORIENTATION_LANDSCAPE is 2, hence "config 2".
        val landscape = Configuration(controller.get().resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(landscape)
        controller.newIntent(Intent("next"))
        // Of pause, stop, restart, start, resume, pause, stop and destroy, only pause, restart,
        // resume, pause and destroy are recorded.
        controller.pause().stop().restart().start().resume().pause().stop().destroy()
        assertEquals(listOf("config 2", "newIntent next", "pause", "restart", "resume", "pause", "destroy"), plugin.events)
    }

    @Test
    fun resultsOfTheFirstActivitysLaunchersReachEveryPlugin() {
        val first = launch().get()
        val launcher = PluginManager.startActivityForResultLauncher
        // A second launch leaves PluginManager bound to the first activity and its launchers.
        launch()
        assertSame(first, PluginManager.b)
        assertSame(launcher, PluginManager.startActivityForResultLauncher)
        val plugin = record(first)
        launcher!!.launch(Intent("d"))
        // RESULT_OK is -1, so the plugin sees "result m -1 data".
        shadowOf(first).receiveResult(Intent("d"), RESULT_OK, Intent("data"))
        val sender = PendingIntent.getActivity(first, 0, Intent("f"), PendingIntent.FLAG_IMMUTABLE).intentSender
        PluginManager.startIntentSenderForResultLauncher!!.launch(IntentSenderRequest.Builder(sender).build())
        // A cancelled sender result with no data gives "result m 0 null".
        shadowOf(first).callOnActivityResult(shadowOf(first).lastIntentSenderRequest.requestCode, RESULT_CANCELED, null)
        PluginManager.requestPermissionsLauncher!!.launch(arrayOf(CAMERA))
        val asked = shadowOf(first).lastRequestedPermission
        // Granting CAMERA gives the map {CAMERA=true}. Every plugin gets the same code m for all
        // three launchers.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        val m = PluginManager.m
        assertEquals(listOf("result $m -1 data", "result $m 0 null", "permissions $m {$CAMERA=true}"), plugin.events)
    }
}

class RustWebChromeClientTest : AppTest() {
    /**
     * Lazy, so the permission test, which launches its own activities, does not start this one.
     */
    private val activity by lazy { launch().get() }
    private val answers = ArrayList<String>()

    @Test
    fun permissionRequestIsGrantedOnlyWhenEveryPermissionIs() {
        for (grants in listOf(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))) {
            // A fresh activity: Android answers at once while a request is open.
            val activity = launch().get()
            // The request asks for video and audio, and grant records how many resources were
            // granted.
            activity.client().onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.EMPTY
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "grant ${resources.size}" }
                override fun deny() { answers += "deny" }
            })
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
            // When both are granted the page gets "grant 2" with all resources; one denial denies
            // the whole request.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
        }
        assertEquals(listOf("grant 2", "deny"), answers)
    }

    @Test
    fun fileChooserHandsThePickedUriOrNullToThePage() {
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(ACTION_GET_CONTENT)
        }
        val picked = Uri.parse("content://files/1")
        // RESULT_OK hands the picked URI over, while RESULT_CANCELED yields null even though the
        // result intent carries a URI.
        for (code in listOf(RESULT_OK, RESULT_CANCELED)) {
            activity.client().onShowFileChooser(activity.webView(), { answers += "${it?.toList()}" }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(ACTION_GET_CONTENT, chooser.action)
            shadowOf(activity).receiveResult(chooser, code, Intent().setData(picked))
        }
        assertEquals(listOf("[$picked]", "null"), answers)
    }

    @Test
    fun jsDialogsConfirmOrCancelTheirResults() {
        val client = activity.client()
        val view = activity.webView()
        val results = ArrayList<JsPromptResult>()
        // Opens a dialog and presses a button, or back for 0.
        fun answer(button: Int, open: (JsPromptResult) -> Unit) {
            // Each dialog answers a fresh JsPromptResult, which is kept so its outcome can be read
            // afterwards.
            open(JsPromptResult {}.also { results += it })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (button == 0) dialog.onBackPressed() else dialog.getButton(button).performClick()
            // AlertDialog delivers button clicks through a handler message, so the main looper is
            // idled before the result is read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(BUTTON_POSITIVE) { client.onJsAlert(view, "", "m", it) }
        // Back on an alert cancels it rather than confirming.
        answer(0) { client.onJsAlert(view, "", "m", it) }
        answer(BUTTON_POSITIVE) { client.onJsConfirm(view, "", "m", it) }
        answer(BUTTON_NEGATIVE) { client.onJsConfirm(view, "", "m", it) }
        // The test expects trimmed prompt text: "  hi \n" gives hi, and " " gives an empty string,
        // shown as "ok ".
        answer(BUTTON_POSITIVE) { client.onJsPrompt(view, "", "m", "  hi \n", it) }
        answer(BUTTON_POSITIVE) { client.onJsPrompt(view, "", "m", " ", it) }
        answer(BUTTON_NEGATIVE) { client.onJsPrompt(view, "", "m", "x", it) }
        val answers = results.map { if (shadowOf(it).wasCancelled()) "cancel" else "ok ${it.stringResult}" }
        assertEquals(listOf("ok null", "cancel", "ok null", "cancel", "ok hi", "ok ", "cancel"), answers)
    }
}
