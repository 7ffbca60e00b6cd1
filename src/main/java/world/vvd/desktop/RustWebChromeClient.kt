/*
 * Connects WebView page requests to Android for camera and microphone access, file picking, and
 * JavaScript alert, confirm and prompt dialogs. Permission and file requests first store a
 * one-shot listener in permissionListener or activityResultListener, then launch an AndroidX
 * activity-result launcher whose result goes to an ActivityResultDispatcher built with this client
 * and an index. JS dialogs are AlertDialogs whose buttons and cancel listener answer the page's
 * JsResult. Every override returns true, so the WebView waits for that later answer instead of
 * using its default behavior.
 */
package world.vvd.desktop

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

class RustWebChromeClient(private val activity: WryActivity) : WebChromeClient() {
    fun interface PermissionListener {
        fun onPermissionResult(isGranted: Boolean)
    }

    fun interface ActivityResultListener {
        fun onActivityResult(result: ActivityResult)
    }

    /**
     * Set anew by each onPermissionRequest just before launching, so it belongs to the request
     * whose result comes back.
     */
    var permissionListener: PermissionListener? = null
    var activityResultListener: ActivityResultListener? = null

    /**
     * Both launchers are registered while the client is constructed. AndroidX requires
     * registration before the activity is STARTED, and that holds because WryActivity.onCreate
     * builds the client.
     */
    private val permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityResultDispatcher(this, 0)::onActivityResult)
    private val activityLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultDispatcher(this, 1)::onActivityResult)

    override fun onPermissionRequest(request: PermissionRequest) {
        // Maps WebView resources to runtime permissions, so [RESOURCE_VIDEO_CAPTURE,
        // RESOURCE_AUDIO_CAPTURE] becomes [CAMERA, RECORD_AUDIO]. Any other resource is left out
        // of the permission request.
        val permissions = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        // On grant, the page gets every resource it asked for, including any that had no matching
        // permission.
        permissionListener = PermissionListener { isGranted ->
            if (isGranted) request.grant(request.resources) else request.deny()
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        activityResultListener = ActivityResultListener { result ->
            val uri = result.data?.data
            // Answers null when the picker is cancelled or returns no data URI, otherwise a
            // one-element array.
            filePathCallback.onReceiveValue(
                if (result.resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
            )
        }
        activityLauncher.launch(fileChooserParams.createIntent())
        return true
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        dialog(message)
            .setPositiveButton(android.R.string.ok, DialogResultClickListener(result, 0))
            .setOnCancelListener(DialogResultCancelListener(result, 0))
            .show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        dialog(message)
            .setPositiveButton(android.R.string.ok, DialogResultClickListener(result, 2))
            .setNegativeButton(android.R.string.cancel, DialogResultClickListener(result, 1))
            .setOnCancelListener(DialogResultCancelListener(result, 1))
            .show()
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String?, result: JsPromptResult): Boolean {
        val input = EditText(activity)
        input.setText(defaultValue)
        dialog(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok, PromptConfirmClickListener(input, result))
            .setNegativeButton(android.R.string.cancel, DialogResultClickListener(result, 3))
            .setOnCancelListener(DialogResultCancelListener(result, 2))
            .show()
        return true
    }

    private fun dialog(message: String) = AlertDialog.Builder(activity).setMessage(message)
}
