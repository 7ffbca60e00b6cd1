/*
 * Confirms a JavaScript prompt with the EditText's text when the button is clicked, dismissing the
 * dialog first.
 */
package world.vvd.desktop

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.widget.EditText

class PromptConfirmClickListener(val input: EditText, val promptResult: JsPromptResult) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Trimming drops every character at or below U+0020, so " abc\n" confirms as "abc" and
        // blank input confirms as an empty string.
        val text = input.text.toString()
        // Strip leading and trailing spaces and control characters.
        promptResult.confirm(text.trim { it <= ' ' })
    }
}
