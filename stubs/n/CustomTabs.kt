// Stand-in for androidx.browser's Custom Tabs helpers: activity options, share identity and the Accept-Language value.
package n

import android.app.ActivityOptions
import java.util.Locale

object a_2 {
    fun a(): ActivityOptions = ActivityOptions.makeBasic()
}

object b_2 {
    fun a(): String = Locale.getDefault().toLanguageTag()
}

object c_2 {
    fun a(options: ActivityOptions, enabled: Boolean) {
        options.setShareIdentityEnabled(enabled)
    }
}
