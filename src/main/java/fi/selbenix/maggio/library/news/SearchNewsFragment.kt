/*
 * Shows a search screen: an optional top bar, a one-line query field and a results area below the
 * field. Submitting the field builds a feed URL from the template stored in the arguments. It then
 * puts a fresh News3000Fragment into the results area, replacing the previous results. Instances
 * come from create, since onCreateView requires the arguments that create stores.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.setupTopBarInView
import java.net.URLEncoder

/** Search: a query field over a news list of the search URL template's feed, "{query}" replaced by the query. */
class SearchNewsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        val root = pageRoot(inflater.context)
        // COLOR is read with !! only here, so a fragment that shows the toolbar needs a color
        // argument; create always supplies one.
        if (arguments.getBoolean(SHOW_TOOLBAR)) {
            @Suppress("DEPRECATION")
            val color = arguments.getParcelable<ColorGroup>(COLOR)!!.colorForCurrentTheme(root.context)
            MButtonsTabbarContentBinding.inflate(inflater, root, true).root.setBackgroundColor(color)
            val title = TopBarTitleMode.Title(arguments.getString(TITLE).orEmpty())
            // Back pops the parent fragment manager's back stack, leaving the search screen.
            setupTopBarInView(root, null, emptyList(), title, onBackButtonClicked = parentFragmentManager::popBackStack)
        }
        val query = EditText(inflater.context)
        query.isSingleLine = true
        query.hint = arguments.getString(TITLE)
        query.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Fires for any editor action, not just search, and always reports the action as handled.
        query.setOnEditorActionListener { view, _, _ -> search(view.text.toString()).let { true } }
        root.addView(query)
        val results = FrameLayout(inflater.context)
        results.id = R.id.m_search_results
        // Zero height with weight 1 makes the results fill the space left under the field.
        root.addView(results, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    private fun search(query: String) {
        if (query.isBlank()) return
        // The query is trimmed and form-encoded, so "cats dogs" becomes "cats+dogs" in place of
        // every "{query}". A missing template gives an empty URL.
        val url = requireArguments().getString(TEMPLATE).orEmpty().replace("{query}", URLEncoder.encode(query.trim(), "UTF-8"))
        val list = News3000Fragment.newInstance(-1, NewsFeedClientConfiguration(url), "search", "search", true)
        // Uses the child fragment manager, so the results belong to this fragment, and replace
        // drops the previous search's list.
        childFragmentManager.beginTransaction().replace(R.id.m_search_results, list).commit()
    }

    companion object {
        private const val TEMPLATE = "template"
        private const val TITLE = "title"
        private const val SHOW_TOOLBAR = "toolbar"
        private const val COLOR = "color"

        fun create(searchBaseUrlTemplate: String, title: String, showToolbar: Boolean, color: ColorGroup) =
            SearchNewsFragment().apply {
                arguments = Bundle().apply {
                    putString(TEMPLATE, searchBaseUrlTemplate)
                    putString(TITLE, title)
                    putBoolean(SHOW_TOOLBAR, showToolbar)
                    putParcelable(COLOR, color)
                }
            }
    }
}
