package fi.selbenix.maggio.library.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * File uploads from a fragment's web view (for its WebChromeClient.onShowFileChooser): asks for the
 * camera, then opens the chooser and hands its result to the page. Made as the fragment is created.
 */
@Suppress("UNCHECKED_CAST")
class WebViewMediaUploadHelper(fragment: Fragment) {
    private var callback: ValueCallback<Array<Uri>>? = null
    private var chooserIntent: Intent? = null

    /**
     * Launchers are registered at construction because they must be registered before the fragment
     * is created.
     */
    private val permission = fragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        BoundCallback(fragment, this) as ActivityResultCallback<Boolean>,
    )
    private val chooser = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // parseResult gives null when the chooser is cancelled, and the page is told either way.
        // Clearing the callback answers it once.
        callback?.onReceiveValue(FileChooserParams.parseResult(it.resultCode, it.data))
        callback = null
    }

    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // A request still pending is answered with null, so that page is not left waiting.
        callback?.onReceiveValue(null)
        callback = filePathCallback
        // Made now, and launched after the permission answer.
        chooserIntent = params.createIntent()
        permission.launch(Manifest.permission.CAMERA)
        // true tells the web view that the callback will be answered.
        return true
    }

    /** The chooser opens whatever the answer; a fragment gone meanwhile cancels the upload. */
    fun onPermissionResult(fragment: Fragment, @Suppress("UNUSED_PARAMETER") granted: Boolean) {
        val intent = chooserIntent
        // The chooser opens with its default title.
        if (intent != null && fragment.isAdded) return chooser.launch(Intent.createChooser(intent, null))
        // Answering null cancels the upload, so the page may ask again.
        callback?.onReceiveValue(null)
        callback = null
    }
}
