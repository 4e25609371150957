package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import org.json.JSONObject

/**
 * Shows an asset pack page of a purchase flow in a web view over [container], loaded from the
 * local NewsArticleHttpServer on [port]. The page reads its context with
 * `purchaseFlow.context()` (JSON) and calls `purchaseFlow.purchase(productId)`,
 * `purchaseFlow.restore()` and `purchaseFlow.close()`, which reach the [listener].
 */
class PurchaseFlowViewPresenter(
    private val port: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val file: AssetPackHtmlFile,
    private val container: ViewGroup,
    private val paywall: NewsPaywall,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
    private val flowType: String,
) {
    data class InjectionContext(
        val context: Map<String, Any?>,
        val webViewKey: String?,
        val onUnloadCallback: (String) -> Unit,
    )

    /**
     * Page actions reach these methods on the main thread, posted through the container.
     */
    interface Listener {
        fun onPurchase(productId: String)
        fun onRestore()
        fun onClose()
    }

    var listener: Listener? = null

    private var webView: WebView? = null
    private var viewInformation: Map<String, String> = emptyMap()
    /**
     * Kept across show() calls; only a delivered access read replaces it.
     */
    private var access = "unknown"
    private var accessDisposable: Disposable? = null

    val isShowing: Boolean
        get() = webView != null

    /** Shows the page; [viewInformation] is added to the page's context. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun show(viewInformation: Map<String, String> = emptyMap()) {
        // A second show() replaces the current page instead of stacking web views in the
        // container.
        dispose(true)
        this.viewInformation = viewInformation
        // Without the file nothing is shown and isShowing stays false, because the old page is
        // already gone.
        val url = htmlProvider.url(port, file) ?: run {
            Log.warn("No ${file.fileName} in the asset pack")
            return
        }
        val webView = WebView(container.context)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(PageInterface(), "purchaseFlow")
        webView.webViewClient = object : WebViewClient() {
            // Links that are not http(s), such as the app's login links, go to Android.
            @Deprecated("Still called on every API level by the default of its successor")
            override fun shouldOverrideUrlLoading(view: WebView, link: String): Boolean {
                // Returning false keeps http(s) navigation inside the web view.
                if (link.startsWith("http:") || link.startsWith("https:")) return false
                CommonIntentLauncher.openUrlInExternalBrowser(link, view.context)
                return true
            }
        }
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The view is stored before the access read so dispose() can still remove and destroy it
        // while the read is pending.
        this.webView = webView
        // The page loads only after access is read, so its first context() call sees the new
        // value; this.webView is read again because the page may have been disposed meanwhile.
        readAccess { this.webView?.loadUrl(url) }
    }

    /** Reads the access information again and reloads the page with it. */
    fun updateContext() {
        readAccess { webView?.reload() }
    }

    private fun readAccess(then: () -> Unit) {
        // An earlier read is dropped so only the latest access subscription delivers.
        accessDisposable?.dispose()
        accessDisposable = accessInformation.subscribe({
            // Even a result delivered at once is posted, so access and the web view change only on
            // the main thread, after show() returns.
            container.post {
                access = it
                then()
            }
        }, { Log.error(it) })
    }

    /** Stops the page; [removeView] also takes the web view out of the container. */
    fun dispose(removeView: Boolean) {
        // The access read is cancelled even when no web view exists.
        accessDisposable?.dispose()
        val webView = webView ?: return
        this.webView = null
        // With removeView false the view stays in the container for the caller, but it is
        // destroyed either way.
        if (removeView) container.removeView(webView)
        webView.destroy()
    }

    /**
     * The fixed keys win over viewInformation on a clash, since the right-hand map of + overrides;
     * a passed "access" entry is replaced.
     */
    private fun contextJson(): String = JSONObject(
        viewInformation + mapOf(
            "flow_type" to flowType,
            "access" to access,
            "free_articles_left" to paywall.freeArticlesLeft,
            "purchase_allowed" to iapContext.isPurchaseAllowed(),
        )
    ).toString()

    // Called on the web view's JS thread; the actions run on the main thread.
    private inner class PageInterface {
        // Answered on the JS thread, unlike the actions, because the page needs the return value.
        @JavascriptInterface
        fun context(): String = contextJson()

        @JavascriptInterface
        fun purchase(productId: String) {
            container.post { listener?.onPurchase(productId) }
        }

        @JavascriptInterface
        fun restore() {
            container.post { listener?.onRestore() }
        }

        @JavascriptInterface
        fun close() {
            container.post { listener?.onClose() }
        }
    }
}

/** "entitled" while the user holds an entitlement, else "not_entitled". */
fun legacyAccessInformation(): Single<String> =
    Single.fromCallable { if (Provider.paywall.value?.hasAccess == true) "entitled" else "not_entitled" }
