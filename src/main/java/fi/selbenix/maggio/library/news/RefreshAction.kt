package fi.selbenix.maggio.library.news

import android.widget.Toast
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R

/** Pull to refresh with a connection: updates the fragment's feed. */
internal class RefreshAction(private val fragment: News3000Fragment) : () -> Unit {
    override fun invoke() = fragment.startFeedUpdate()
}

/** Pull to refresh without a connection: stops the refresh indicator and asks to check the network. */
internal class NoInternetAction(private val fragment: News3000Fragment) : () -> Unit {
    override fun invoke() {
        // Keeps the shown feed and passes false, which stops the refresh indicator.
        fragment.newsListController?.let { it.viewModel = ViewModel(it.viewModel.feed, false) }
        // A detached fragment has no context, so no toast is shown.
        val context = fragment.context ?: return
        Toast.makeText(context, R.string.ui_news_saved_articles_reason_network_error, Toast.LENGTH_SHORT).show()
    }
}
