/*
 * openAuthTab checks the URL scheme, records the Invoke and a lowercased callback scheme as the
 * single pending request, then starts an ACTION_VIEW intent with Custom Tabs extras on the UI
 * thread. The request ends in one of three ways: onNewIntent sees a matching redirect and resolves
 * with its url, onResume after an onPause resolves with cancelled: true, or a failed launch
 * rejects. settle is where all three pending fields are reset together, and it does nothing when
 * no call is pending.
 */
package world.vvd.desktop

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.Locale

/**
 * Opens an `http://` or `https://` authorization URL in a Custom Tab and
 * resolves once an intent with the pending callback scheme arrives.
 */
@TauriPlugin
class WebAuthPlugin(private val activity: Activity) : Plugin(activity) {

    @InvokeArg
    class OpenAuthTabArgs {
        lateinit var url: String
        lateinit var callbackScheme: String
    }

    /**
     * At most one call is outstanding, and a new openAuthTab replaces it.
     */
    private var pending: Invoke? = null
    /**
     * Null whenever nothing is pending, which makes onNewIntent ignore every intent.
     */
    private var pendingScheme: String? = null
    /**
     * Set only by onPause while a call is pending, so that only a resume following a pause counts
     * as cancellation.
     */
    private var pausedWhileWaiting = false

    @Command
    fun openAuthTab(invoke: Invoke) {
        val args = invoke.jsonMapper.readValue(invoke.rawArgs, OpenAuthTabArgs::class.java)

        val uri = Uri.parse(args.url)
        val scheme = uri.scheme
        // A scheme-less string parses with a null scheme and is rejected here, before any pending
        // state changes.
        if (scheme != "http" && scheme != "https") {
            invoke.reject("web_auth_failed:unsupported_url_scheme")
            return
        }

        // An earlier unanswered call is resolved as cancelled before being replaced, so no Invoke
        // is left without a reply.
        pending?.resolve(cancelled())
        pending = invoke
        pendingScheme = args.callbackScheme.lowercase()
        pausedWhileWaiting = false

        // openAuthTab returns before the tab opens, because building and starting the intent
        // happen later on the UI thread.
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_VIEW)

            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0)
            intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true)

            val sessionExtra = "android.support.customtabs.extra.SESSION"
            if (!intent.hasExtra(sessionExtra)) {
                val session = Bundle()
                session.putBinder(sessionExtra, null)
                intent.putExtras(session)
            }

            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
            intent.putExtras(Bundle())
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)

            // The default locale's tag, such as en-US, is sent as an Accept-Language header unless
            // the headers bundle already has one.
            val acceptLang = Locale.getDefault().toLanguageTag()
            if (!TextUtils.isEmpty(acceptLang)) {
                val headers: Bundle =
                    if (!intent.hasExtra("com.android.browser.headers")) {
                        Bundle()
                    } else {
                        requireNotNull(intent.getBundleExtra("com.android.browser.headers"))
                    }

                if (!headers.containsKey("Accept-Language")) {
                    headers.putString("Accept-Language", acceptLang)
                    intent.putExtra("com.android.browser.headers", headers)
                }
            }

            val options: ActivityOptions?
            if (Build.VERSION.SDK_INT >= 34) {
                options = ActivityOptions.makeBasic()
                options.setShareIdentityEnabled(false)
            } else {
                options = null
            }
            val startActivityOptionsBundle = options?.toBundle()

            // Keeps the tab out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            try {
                intent.setData(uri)
                activity.startActivity(intent, startActivityOptionsBundle)
            } catch (e: ActivityNotFoundException) {
                // Clears pending state without resolving, so the reject below is the call's only
                // answer.
                settle(null)
                invoke.reject("web_auth_failed:could_not_start")
                return@runOnUiThread
            }

            // Settlement waits in onNewIntent for the matching redirect.
        }
    }

    override fun onNewIntent(intent: Intent) {
        val scheme = pendingScheme
        if (scheme != null) {
            intent.getData()?.let { data ->
                val dataStr = data.toString()
                if (dataStr.lowercase().startsWith(scheme + ":")) {
                    settle(JSObject().put("url", dataStr))
                }
            }
        }
    }

    override fun onPause() {
        // Background time opening the Custom Tab is not user abandonment.
        if (pending != null) {
            pausedWhileWaiting = true
        }
    }

    override fun onResume() {
        // Only fire back/close cancellation once the app returns to the
        // foreground after a pause.
        if (pending != null && pausedWhileWaiting) {
            // onNewIntent is delivered before onResume, so a matching redirect settles first and
            // this branch then finds nothing pending.
            settle(cancelled())
        }
    }

    /** Payload reporting `cancelled: true`. */
    private fun cancelled(): JSObject {
        return JSObject().put("cancelled", true)
    }

    /** Clear pending state and resolve the pending call with [payload] if given. No-op if not pending. */
    private fun settle(payload: JSObject?) {
        // The early return means a second settle on an already-settled call does nothing.
        val invoke = pending ?: return
        pending = null
        pendingScheme = null
        pausedWhileWaiting = false
        if (payload != null) {
            invoke.resolve(payload)
        }
    }
}
