/*
 * Builds the article swiper's content: one ordered article list across the feeds of the relevant
 * tabs, table-of-contents headers pointing into that list, an optional content file path, and a
 * feed-URL-to-tab-identifier map. Tabs come from CurrentTabListHolder for the given group, or from
 * all groups. When that yields nothing, they come from the app config. Each feed's articles are
 * filtered by excludeArticlePolicy and grouped by createDefaultSectionsFromItems to place headers.
 * In single-article mode only the current article survives and no headers are built.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

fun swiperContent(userProfile: UserProfile,
                  currentTabGroup: String?,
                  currentFeedUrl: String?,
                  showCurrentSingleArticle: Boolean, currentArticleUuid: UUID? = null): ArticleSwiperContent {

    // Fallback order: holder tabs for the group, or all groups when the group is null. Then the
    // app config's tabs for the group, then all configured tabs, then an empty array.
    val tabConfigurations = (if (currentTabGroup != null) {
        CurrentTabListHolder.tabsConfiguration[currentTabGroup] ?: emptyArray()
    } else {
        CurrentTabListHolder.tabsConfiguration.values.flatMap { it.asList() }.toTypedArray()
    }).let { fromCurrentTabListHolder ->
        if (fromCurrentTabListHolder.isEmpty()) {
            val fromUserProfile = userProfile.appConfig?.getTabsForGroup(currentTabGroup)?.toTypedArray()
            if (fromUserProfile.isNullOrEmpty()) {
                userProfile.appConfig?.tabConfigurations ?: emptyArray()
            } else fromUserProfile
        } else fromCurrentTabListHolder
    }

    // feedUrls keeps tab order, including repeated URLs, while the map keeps the last tab for each
    // URL. A repeated URL's feed is therefore added twice.
    val feedUrls = mutableListOf<String>()
    val tabConfigurationsMap = hashMapOf<String, TabConfiguration>()
    tabConfigurations.forEach {
        val feedUrl = it.newsFeedConfig?.url
        if (feedUrl != null) {
            feedUrls += feedUrl
            tabConfigurationsMap[feedUrl] = it
        }
    }

    var overrideContentPath: String? = null

    var allArticles = mutableListOf<NewsArticle>()
    val swiperHeaders = mutableListOf<TocViewEntry>()
    // tocCellIndex counts articles already placed, and headers store it plus one. Example: a first
    // feed with sections A (2 items) and B (1 item) gets headers (feed,0,1), (A,1,1) and (B,1,3).
    // The next feed's header then gets 4.
    var tocCellIndex = 0
    feedUrls.forEach { url ->
        val configuration = tabConfigurationsMap[url]
        val mergeConfig = configuration?.newsFeedConfig?.mergeConfig
        val feedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(url, mergeConfig)
        val feed = feedProvider?.feed

        // When several feeds match, the last one's content path wins, and it may be null.
        if ((url == currentTabGroup || url == currentFeedUrl) && !showCurrentSingleArticle) {
            overrideContentPath = feed?.contentFilePath
        }
        //we need sectionTitles to build tocViewEntries
        val items = feed?.articles?.filterNot { excludeArticlePolicy(it, showCurrentSingleArticle, currentArticleUuid) } ?: emptyList()
        allArticles.addAll(items)

        // Sections are used only to place headers; allArticles already holds the items in feed
        // order.
        val sections = items.createDefaultSectionsFromItems().orEmpty()

        if (items.isNotEmpty() && !showCurrentSingleArticle) {
            val feedTocViewEntry = TocViewEntry(configuration?.name.orEmpty(), 0, tocCellIndex + 1)
            swiperHeaders += feedTocViewEntry
            sections.forEach {
                // Untitled sections get no header but still advance the index.
                if (it.title.isNotEmpty())
                    swiperHeaders += TocViewEntry(it.title, 1, tocCellIndex + 1)
                tocCellIndex += it.articles.size
            }
        } else {
            // Empty feeds and single-article mode add no headers but keep the index counting.
            tocCellIndex += items.size
        }
    }
    if (showCurrentSingleArticle) {
        // Drops repeated ids, keeping the first occurrence, such as the same article reached
        // through two feeds.
        val identities = hashSetOf<Any?>()
        allArticles = allArticles.filter { identities.add(it.id) }.toMutableList()
    }

    val urls = tabConfigurationsMap.mapValues { it.value.identifier }
    return ArticleSwiperContent(allArticles, swiperHeaders, overrideContentPath, urls)
}

fun swiperContent(dynamicFeedContent: NewsArticleFragment.DynamicFeedContent): ArticleSwiperContent {
    val items = dynamicFeedContent.feedProvider.feed?.articles?.toList() ?: emptyList()
    return ArticleSwiperContent(items)
}

/**
 * In single-article mode every article except the current uuid is excluded. Otherwise
 * swipe-disabled articles and those opened in an external browser are excluded.
 */
private fun excludeArticlePolicy(article: NewsArticle, showCurrentSingleArticle: Boolean, currentArticleUuid: UUID? = null) =
        if (showCurrentSingleArticle) {
            article.uuid() != currentArticleUuid
        } else {
            article.swipeDisabled || article.externalBrowserUrl != null
        }

/**
 * Groups consecutive articles by sectionTitle, ads join the running section and other item types
 * are dropped. Leading untitled articles are not flushed, so they join the first titled section.
 * Example: a(null), b(X), c(X), d(Y) gives X=[a,b,c] and Y=[d].
 */
private fun List<NewsItem>?.createDefaultSectionsFromItems(): List<NewsItemSection>? {
    if (this == null) return null
    var lastSectionTitle: String? = null
    val sections = mutableListOf<NewsItemSection>()
    val lastArticlesList = mutableListOf<NewsItem>()
    forEach {
        when (it.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val article = (it as NewsArticle)
                if (lastSectionTitle != article.sectionTitle) {
                    if (!lastSectionTitle.isNullOrEmpty()) {
                        sections.add(NewsItemSection(lastSectionTitle, lastArticlesList.toList()))
                        lastArticlesList.clear()
                    }
                    lastSectionTitle = article.sectionTitle
                }
                lastArticlesList.add(it)
            }
            NewsItem.NewsItemType.AD -> {
                lastArticlesList.add(it)
            }
            else -> {
            }
        }
    }
    // The last run is always flushed, under an empty title if none was seen.
    if (lastArticlesList.isNotEmpty()) {
        sections.add(NewsItemSection(lastSectionTitle.orEmpty(), lastArticlesList.toList()))
    }

    return sections.toList()
}
