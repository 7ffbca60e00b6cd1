/*
 * After TauriActivity's own creation, puts a WebAuthPlugin wrapping this activity into
 * PluginManager's handle map under the key web-auth.
 */
package world.vvd.desktop

import android.os.Bundle
import app.tauri.plugin.PluginHandle
import app.tauri.plugin.PluginManager

class MainActivity : TauriActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PluginManager.c["web-auth"] = PluginHandle(WebAuthPlugin(this))
    }
}
