/*
 * Opens section fronts found by link parsing as news list fragments, resolving each section URL
 * against a configured base.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import java.net.URL

interface NewsSectionOpener {
    fun openSection(section: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource)
}

interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}

/** Shows a section front's feed (URL relative to the section base URL) as a news list. */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory, NewsSectionOpener {

    /**
     * Without a base URL no opener is offered, which openSection relies on because it parses the
     * base URL.
     */
    override fun newSectionOpener(): NewsSectionOpener? = if (sectionBaseUrl == null) null else this

    override fun openSection(section: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource) {
        // A relative section.url such as "sport" against a base path "/news/" gives "/news/sport";
        // an absolute section URL replaces the base.
        val url = URL(URL(sectionBaseUrl), section.url).toString()
        val fragment = News3000Fragment.newInstance(-1, NewsFeedClientConfiguration(url), "section", url, true)
        Provider.fragmentPresenter.last { it.presentFragment(fragment, "section") }
    }
}
