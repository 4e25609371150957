/*
 * Builds the view stack for an article: an MRAID-capable web view wrapper set up for scrolling,
 * DOM storage and optional pinch zoom. The wrapper is placed full-size in a FrameLayout, with a
 * hidden 40 dp progress spinner centred above it. The web view, container, wrapper, spinner and
 * publisher id are returned together in a WebViewHolder. Callers can then reveal the spinner or
 * reach the wrapper. The download queue is looked up through Provider on each call rather than
 * captured at construction.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.graphics.drawable.DrawableCompat

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.reader.Maggio

internal class ArticleWebViewFactory(
    private val context: Context,
    private val allowWebViewUserZoom: Boolean
) {

    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)

    fun createWebViewWrapper(publisherId: String): WebViewHolder {
        // Requires Provider to hold a native request queue at this moment, or the !! throws
        // NullPointerException.
        val wrapper = MraidWebViewWrapper(
            context = context,
            globalKeyValueStore = globalKeyValueStore,
            nativeRequestQueue = nativeRequestQueue!!,
            allowScrolling = true
        )
        val webView = wrapper.webView
        webView.apply {
            isVerticalScrollBarEnabled = false
            settings.domStorageEnabled = true
            // Zoom gestures follow allowWebViewUserZoom, but the on-screen zoom buttons stay
            // hidden in either case.
            settings.setSupportZoom(allowWebViewUserZoom)
            settings.builtInZoomControls = allowWebViewUserZoom
            settings.displayZoomControls = false
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val viewGroup = FrameLayout(context).apply {
            tag = 1305937590
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(webView)
        }

        val progressIndicator = ProgressBar(context)
        val progressIndicatorSize = Helpers.convertDpToPixels(context, 40f).toInt()
        val params = FrameLayout.LayoutParams(
            progressIndicatorSize,
            progressIndicatorSize
        ).apply { gravity = Gravity.CENTER }
        DrawableCompat.setTint(progressIndicator.indeterminateDrawable, Color.LTGRAY)
        // The spinner starts invisible until a caller shows it. It is added after the web view so
        // that it draws on top of it.
        progressIndicator.visibility = View.INVISIBLE
        viewGroup.addView(progressIndicator, params)

        // Registration happens only when Dependencies reports Google Ads as present.
        if (Dependencies.hasGoogleAds) {
            webView.registerWebViewForGoogleAds()
        }

        return WebViewHolder(
            webView = webView,
            containingView = viewGroup,
            wrapper = wrapper,
            progressIndicator = progressIndicator,
            publisherId = publisherId
        )
    }

    /**
     * Read through Provider on every access, so createWebViewWrapper sees whichever queue is
     * registered when it runs.
     */
    private val nativeRequestQueue: IUrlDownloadQueue?
        get() = Provider.nativeRequestQueue.get()
}
