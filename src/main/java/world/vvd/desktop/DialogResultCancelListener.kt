/*
 * Cancels a pending JavaScript dialog result when its dialog is cancelled, dismissing the dialog
 * first. Every kind ends in cancel(), but kinds other than 0 and 1 require a JsPromptResult.
 */
package world.vvd.desktop

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult

class DialogResultCancelListener(val result: JsResult, val kind: Int) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        when (kind) {
            0 -> {
                dialog.dismiss()
                result.cancel()
            }

            1 -> {
                dialog.dismiss()
                result.cancel()
            }

            else -> {
                // Throws ClassCastException if the result is a plain JsResult.
                val promptResult = result as JsPromptResult
                dialog.dismiss()
                promptResult.cancel()
            }
        }
    }
}
