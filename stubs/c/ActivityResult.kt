// Stand-in for androidx.activity's activity-result API: result, callback, launcher and the activity that registers them.
package c

import android.app.Activity
import android.content.Intent
import b0.D_2

class a_2(val resultCode: Int, val data: Intent?)

fun interface b_2<in O> {
    fun e(result: O)
}

class c_2(private val activity: Activity, private val requestCode: Int, private val contract: D_2) {
    @Suppress("UNCHECKED_CAST")
    fun launch(input: Any?) {
        if (contract.requestsPermissions) {
            activity.requestPermissions(input as Array<String>, requestCode)
        } else {
            activity.startActivityForResult(input as Intent, requestCode)
        }
    }
}

abstract class d_2 : Activity() {
    private val registered = ArrayList<Pair<D_2, b_2<Any?>>>()

    @Suppress("UNCHECKED_CAST")
    fun k(contract: D_2, callback: b_2<a_2>): c_2 {
        registered.add(contract to callback as b_2<Any?>)
        return c_2(this, registered.size - 1, contract)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val (contract, callback) = registered.getOrNull(requestCode) ?: return
        callback.e(contract.parseResult(resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val (contract, callback) = registered.getOrNull(requestCode) ?: return
        callback.e(contract.parsePermissions(permissions, grantResults))
    }
}
