// Stand-in for androidx.activity's result contracts: 0 and 3 request permissions, 1 and 2 start an activity for result.
package b0

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import c.a_2

class D_2(private val kind: Int) {
    val requestsPermissions: Boolean
        get() = kind == 0 || kind == 3

    fun parseResult(resultCode: Int, data: Intent?): Any = a_2(resultCode, data)

    fun parsePermissions(permissions: Array<String>, grantResults: IntArray): Any =
        if (kind == 0) {
            permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }
        } else {
            a_2(Activity.RESULT_OK, Intent().putExtra("permissions", permissions).putExtra("grantResults", grantResults))
        }
}
