/*
 * Builds the activity's only view: a JavaScript-enabled WebView that fills the screen, with a
 * RustWebChromeClient handling its permission, file and dialog requests.
 */
package world.vvd.desktop

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

abstract class WryActivity : ComponentActivity() {
    open fun shouldEnableDevTools() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(shouldEnableDevTools())
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = RustWebChromeClient(this)
        setContentView(webView)
    }
}
