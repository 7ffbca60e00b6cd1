/*
 * Settles a JavaScript dialog result when a dialog button is clicked, after dismissing the dialog.
 * Kinds 0 and 2 confirm, kind 1 cancels, and any other kind cancels the result as a
 * JsPromptResult; which is ignored.
 */
package world.vvd.desktop

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult

class DialogResultClickListener(val result: JsResult, val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                dialog.dismiss()
                result.confirm()
            }

            1 -> {
                dialog.dismiss()
                result.cancel()
            }

            2 -> {
                dialog.dismiss()
                result.confirm()
            }

            else -> {
                // Throws ClassCastException unless the result is a JsPromptResult.
                val promptResult = result as JsPromptResult
                dialog.dismiss()
                promptResult.cancel()
            }
        }
    }
}
