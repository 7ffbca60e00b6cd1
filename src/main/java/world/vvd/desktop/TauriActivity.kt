/*
 * Each lifecycle override calls super first, then invokes the matching hook on the instance of
 * every handle in the values of PluginManager.c, so plugins see an event only after the activity
 * has handled it. onCreate also registers three activity-result launchers into static
 * PluginManager fields, but only while PluginManager.b is null. Their callbacks fan each result
 * out to every plugin along with PluginManager.m. Every override except onCreate is final;
 * subclasses that override onCreate must call super, or no launchers are registered.
 */
package world.vvd.desktop

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import app.tauri.plugin.PluginManager

/**
 * Base activity that forwards activity lifecycle events to the registered Tauri plugins.
 */
abstract class TauriActivity : WryActivity() {
    /**
     * Read from PluginManager.a on each access; the activity keeps no copy.
     */
    val pluginManager: PluginManager
        get() = PluginManager.a

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        for (handle in PluginManager.c.values) {
            handle.instance.onConfigurationChanged(newConfig)
        }
    }

    /**
     * Final, so no subclass can turn dev tools on.
     */
    final override fun shouldEnableDevTools(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result launchers are registered only once, for the first activity.
        if (PluginManager.b == null) {
            // Later activities skip this branch, so the three launchers stay registered
            // against this first activity.
            PluginManager.b = this

            // registerForActivityResult must run before the activity reaches STARTED, which is why
            // registration happens in onCreate. Each result is passed to every plugin, not just
            // the one that launched it.
            PluginManager.startActivityForResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                for (plugin in PluginManager.c.values) {
                    plugin.instance.onActivityResult(
                        PluginManager.m, result.resultCode, result.data
                    )
                }
            }

            // The !! asserts a non-null permission map, and every plugin receives the same map.
            PluginManager.requestPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
                for (plugin in PluginManager.c.values) {
                    plugin.instance.onRequestPermissionsResult(
                        PluginManager.m, result!!
                    )
                }
            }

            // Same fan-out as startActivityForResultLauncher, for results of IntentSender
            // launches.
            PluginManager.startIntentSenderForResultLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                for (plugin in PluginManager.c.values) {
                    plugin.instance.onActivityResult(
                        PluginManager.m, result!!.resultCode, result.data
                    )
                }
            }
        }
    }

    final override fun onDestroy() {
        super.onDestroy()
        // Plugins are notified after super.onDestroy and receive this activity as the argument.
        for (handle in PluginManager.c.values) {
            handle.instance.triggerOnDestroy(this)
        }
    }

    final override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        for (handle in PluginManager.c.values) {
            handle.instance.onNewIntent(intent)
        }
    }

    final override fun onRestart() {
        super.onRestart()
        for (handle in PluginManager.c.values) {
            handle.instance.triggerOnRestart(this)
        }
    }

    final override fun onPause() {
        super.onPause()
        for (handle in PluginManager.c.values) {
            handle.instance.onPause()
        }
    }

    final override fun onResume() {
        super.onResume()
        for (handle in PluginManager.c.values) {
            handle.instance.onResume()
        }
    }
}
