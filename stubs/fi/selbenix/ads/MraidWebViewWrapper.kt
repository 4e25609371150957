// Stand-in for the ad SDK's MRAID web view wrapper (the SDK is not served here): it holds a plain WebView with JavaScript on and no MRAID bridge.
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue

@SuppressLint("SetJavaScriptEnabled")
class MraidWebViewWrapper(
    context: Context,
    globalKeyValueStore: KeyValueStore,
    nativeRequestQueue: IUrlDownloadQueue,
    allowScrolling: Boolean,
) {
    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        isScrollContainer = allowScrolling
    }
}
