/*
 * Displays an asset pack HTML file in a JavaScript-enabled web view, with the file name and
 * optional consent keys passed as fragment arguments. create sets only the file name, and
 * createPrivacyPolicy adds the keys. The presence of the keys alone decides whether the page gets
 * the privacyPolicy bridge. A bridge answer is stored through the provider, and then the fragment
 * pops itself off the back stack.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import java.io.File

/**
 * An HTML file of the asset pack in a web view. As the privacy policy page it offers the page
 * `privacyPolicy.accept()` (the config's consent keys) and `privacyPolicy.decline()`, which store
 * the answer and close the page.
 */
class AssetWebViewFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(inflater.context)
        webView.settings.javaScriptEnabled = true
        // The page is loaded as a file URL from the asset pack directory, which needs file access.
        webView.settings.allowFileAccess = true
        val arguments = requireArguments()
        // Without consent keys no bridge is added, so an ordinary page cannot record consent.
        arguments.getStringArrayList(CONSENT_KEYS)?.let { webView.addJavascriptInterface(ConsentAnswer(webView, it), "privacyPolicy") }
        val dir = AssetPackHolder.assetPack?.assetsDir
        val filename = arguments.getString(FILENAME)
        // With no asset pack or no file name nothing is loaded, and the web view stays blank.
        if (dir != null && filename != null) webView.loadUrl(File(dir, filename).toURI().toString())
        return webView
    }

    // Called on the web view's JS thread.
    private inner class ConsentAnswer(private val webView: WebView, private val keys: List<String>) {
        @JavascriptInterface
        fun accept() = answer(keys)

        @JavascriptInterface
        fun decline() = answer(emptyList())

        /**
         * Posted to the web view so that storing and popping run on the main thread. accept passes
         * every configured key, decline an empty list.
         */
        private fun answer(acceptedKeys: List<String>) = webView.post {
            (Provider.privacyPolicyConsent.get() as? PrivacyPolicyConsent)?.setConsent(acceptedKeys)
            // parentFragmentManager throws when the fragment is not attached, so the pop happens
            // only while it is added.
            if (isAdded) parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val FILENAME = "filename"
        private const val CONSENT_KEYS = "consent_keys"

        /**
         * The file name is a path relative to the asset pack's assets directory.
         */
        fun create(filename: String) = AssetWebViewFragment().apply { arguments = Bundle().apply { putString(FILENAME, filename) } }

        fun createPrivacyPolicy(filename: String, consentKeys: List<String>) =
            create(filename).apply { requireArguments().putStringArrayList(CONSENT_KEYS, ArrayList(consentKeys)) }
    }
}
