/*
 * Checks that FeedTransformer runs a script's filter function over a JSON feed and returns its
 * result, and that a null identifier, transformArticle on a filter-only script, a throwing script,
 * a script returning nothing and a script that does not parse each give the feed back unchanged.
 */
package fi.selbenix.maggio.library

import android.app.Application
import fi.selbenix.maggio.library.news.FeedTransformer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedTransformerTest {
    @Test
    fun theFeedStaysAsItIsWhenTheFilterFailsOrGivesNothing() {
        val feed = """{"articles": [{"id": "a"}, {"id": "b"}]}"""
        val dropTheIdentifier = FeedTransformer("function filter(id, feed) { feed.articles = feed.articles.filter(function (a) { return a.id != id; }); return feed; }")
        // Dropping "a" leaves only "b", and the result is compact JSON, so the input's spacing is
        // not kept.
        assertEquals("""{"articles":[{"id":"b"}]}""", dropTheIdentifier.transform(feed, "a"))
        assertEquals(feed, dropTheIdentifier.transform(feed, null))
        assertEquals(feed, dropTheIdentifier.transformArticle(feed))
        assertEquals(feed, FeedTransformer("function filter() { throw new Error('broken'); }").transform(feed, "a"))
        assertEquals(feed, FeedTransformer("function filter() { }").transform(feed, "a"))
        assertEquals(feed, FeedTransformer("function filter( {").transform(feed, "a"))
    }
}
