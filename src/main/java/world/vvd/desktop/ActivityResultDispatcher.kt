/*
 * Routes an activity result to one of two listeners on a RustWebChromeClient, chosen by kind. Kind
 * 0 treats the result as a permission map and reduces it to one granted flag for
 * permissionListener. Any other kind forwards an ActivityResult to activityResultListener.
 */
package world.vvd.desktop

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ActivityResultDispatcher(val client: RustWebChromeClient, val kind: Int) :
    ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                // The unchecked cast throws ClassCastException if kind 0 is paired with a result
                // that is not a Map.
                val isGranted = result as Map<*, *>
                if (client.permissionListener != null) {
                    // Starts true and drops to false on any false entry, so {CAMERA=true,
                    // RECORD_AUDIO=false} gives false, and an empty map gives true.
                    var granted = true
                    for (entry in isGranted.entries) {
                        if (!(entry.value as Boolean)) granted = false
                    }
                    val cb = client.permissionListener
                    // Throws IllegalStateException if the listener is null at this second read.
                    checkNotNull(cb)
                    cb.onPermissionResult(granted)
                }
            }

            else -> {
                // Other kinds must deliver an ActivityResult. It is dropped when no activityResultListener is
                // set.
                val activityResult = result as ActivityResult
                val listener = client.activityResultListener
                if (listener != null) {
                    listener.onActivityResult(activityResult)
                }
            }
        }
    }
}
