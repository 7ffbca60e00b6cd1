package world.vvd.desktop

import c.a_2
import c.b_2

class ActivityResultDispatcher(val client: RustWebChromeClient, val kind: Int) :
    b_2<Any?> {
    override fun e(result: Any?) {
        when (kind) {
            0 -> {
                // Every value must be a Boolean. Granted only if all are true, so an empty map
                // counts as granted. Without a permissionListener the result is dropped.
                val isGranted = result as Map<*, *>
                if (client.permissionListener != null) {
                    var granted = true
                    for (entry in isGranted.entries) {
                        if (!(entry.value as Boolean)) granted = false
                    }
                    val cb = client.permissionListener
                    checkNotNull(cb)
                    cb.onPermissionResult(granted)
                }
            }

            else -> {
                // Other kinds must deliver an a_2. It is dropped when no activityResultListener is
                // set.
                val activityResult = result as a_2
                val listener = client.activityResultListener
                if (listener != null) {
                    listener.onActivityResult(activityResult)
                }
            }
        }
    }
}
