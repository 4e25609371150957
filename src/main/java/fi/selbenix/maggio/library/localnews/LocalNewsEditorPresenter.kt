/*
 * Shows the local news editor as a WebView inside the container. openEditorAt first disposes any
 * earlier view, then builds the page URL from the asset pack provider and the HTTP server's port.
 * The page calls EditorInterface, which reads the group's tabs and the chosen ids and saves ids
 * through the local news feed id list manager. Save and close reach the listener by a post to the
 * container. dispose has to be called to remove and destroy the view.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The asset pack's local_news_editor.html?screen=… over the container; its LocalNewsEditor object
 * has feeds() ([{id, name}]), selectedIds(), save(idsJson) and close().
 */
class LocalNewsEditorPresenter(
    private val groupConfig: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val container: FrameLayout,
    private val htmlProvider: AssetPackHtmlProvider,
) {
    interface Listener {
        fun onCloseButtonClicked(forceRefresh: Boolean)
    }

    private var listener: Listener? = null
    private var webView: WebView? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun openEditorAt(screen: Screen) {
        // Only one editor WebView is kept; a second open replaces the first.
        dispose()
        // When the asset pack has no editor page, the method returns after a warning, and the
        // earlier view is already gone.
        val url = htmlProvider.url(httpServer.listeningPort, AssetPackHtmlFile.Named("local_news_editor.html"))
            ?: return Log.warn("The asset pack has no local news editor")
        val webView = WebView(container.context)
        webView.settings.javaScriptEnabled = true
        // The object is added before loadUrl, so the page can find LocalNewsEditor as soon as it
        // loads.
        webView.addJavascriptInterface(EditorInterface(), "LocalNewsEditor")
        container.addView(webView)
        // Screen.EMPTY_IDS_LIST gives "…/local_news_editor.html?screen=empty_ids_list".
        webView.loadUrl("$url?screen=${screen.name.lowercase()}")
        this.webView = webView
    }

    fun dispose() {
        val webView = webView ?: return
        container.removeView(webView)
        webView.destroy()
        this.webView = null
    }

    private fun closeEditor(forceRefresh: Boolean) {
        // JavascriptInterface methods run on a WebView background thread, so the listener call is
        // posted to the container's main thread.
        container.post { listener?.onCloseButtonClicked(forceRefresh) }
    }

    private inner class EditorInterface {
        @JavascriptInterface
        fun feeds(): String = JSONArray(
            Provider.userProfile.appConfig?.getTabsForGroup(groupConfig.name).orEmpty().map {
                // A tab without a name is shown by its identifier.
                JSONObject().put("id", it.identifier).put("name", it.name ?: it.identifier)
            }
        ).toString()

        @JavascriptInterface
        fun selectedIds(): String = JSONArray(Provider.localNewsFeedIdListManager.get()?.ids.orEmpty()).toString()

        @JavascriptInterface
        fun save(idsJson: String) {
            val ids = JSONArray(idsJson)
            // A body that is not a JSON array throws JSONException and the editor stays open. If
            // the manager is null, nothing is saved but the editor still closes with a forced
            // refresh.
            Provider.localNewsFeedIdListManager.get()?.ids = Array(ids.length()) { ids.getString(it) }
            closeEditor(true)
        }

        @JavascriptInterface
        fun close() = closeEditor(false)
    }
}

/** The editor's screens: choosing feeds, or the first choice when none is chosen yet. */
enum class Screen {
    EDITOR,
    EMPTY_IDS_LIST,
}
