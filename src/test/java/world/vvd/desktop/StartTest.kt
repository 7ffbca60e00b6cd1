package world.vvd.desktop

import android.view.ViewGroup
import android.webkit.WebView
import app.tauri.plugin.PluginManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity from the package's launch intent, as Android's launcher does. */
fun launchMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun reset() {
        PluginManager.b = null
        PluginManager.c.clear()
    }

    @Test
    fun launchIntentStartsMainActivityWithWebViewAndPlugins() {
        val activity = launchMainActivity()
        assertTrue(activity.isResumed)
        assertTrue(shadowOf(activity.webView()).webChromeClient is RustWebChromeClient)
        assertSame(activity, PluginManager.b)
        assertNotNull(PluginManager.d)
        assertNotNull(PluginManager.e)
        assertNotNull(PluginManager.f)
        assertTrue(PluginManager.c["web-auth"]!!.a is WebAuthPlugin)
    }
}
