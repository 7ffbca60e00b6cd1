// Stand-in for Tauri's Android plugin library: the plugin base, its registry and a command call from the host.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

/**
 * The activity argument is ignored in this stub, unlike Tauri's Plugin, which keeps it.
 */
open class Plugin(activity: Activity) {
    open fun onNewIntent(intent: Intent) {}
    open fun onPause() {}
    open fun onResume() {}
    open fun onConfigurationChanged(newConfig: Configuration) {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onRequestPermissionsResult(requestCode: Int, result: Map<String, Boolean>) {}
    open fun triggerOnDestroy(activity: Activity) {}
    open fun triggerOnRestart(activity: Activity) {}
}

class PluginHandle(val instance: Plugin)

object PluginManager {
    val a: PluginManager = this
    var b: Activity? = null
    val c = LinkedHashMap<String, PluginHandle>()
    var startActivityForResultLauncher: ActivityResultLauncher<Intent>? = null
    var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null
    var startIntentSenderForResultLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    const val m = 1
}

class JSObject : JSONObject() {
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

object JsonMapper : ObjectMapper()

/** One command call: raw JSON arguments, answered through resolve or reject. */
class Invoke(val rawArgs: String, private val onResolve: (JSObject) -> Unit, private val onReject: (String) -> Unit) {
    val jsonMapper = JsonMapper

    /**
     * Calls the test's callback directly, whereas Tauri's Invoke sends the rejection back to the
     * calling JavaScript.
     */
    fun reject(message: String) = onReject(message)

    fun resolve(data: JSObject) = onResolve(data)
}
