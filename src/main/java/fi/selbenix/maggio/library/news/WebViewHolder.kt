package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import fi.selbenix.ads.MraidWebViewWrapper

/** An article page of the reader: its web view, the view holding it and the spinner. */
data class WebViewHolder(
    val webView: WebView,
    val containingView: ViewGroup,
    val wrapper: MraidWebViewWrapper,
    val progressIndicator: ProgressBar,
    val publisherId: String,
)
