/*
 * Models one article from a news feed: Gson fills the fields from the JSON keys given in
 * @SerializedName, and Parcelize lets the object travel between Android components. Most feed
 * values arrive as raw strings, and the accessors turn them into enums, colours and identifiers,
 * falling back to a fixed default when a value is missing or unrecognised. Publisher id and
 * original index can be overridden locally, and the override takes precedence over the feed value.
 * The HTML body is held as bytes and decoded as UTF-8 only when requested.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcelable
import android.text.TextUtils

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.Locale
import java.util.UUID

@Parcelize
data class NewsArticle(
    @SerializedName("id")
    val id: String,

    @SerializedName("publisher_id")
    val feedPublisherId: String?,

    var overriddenPublisherId: String? = null,

    @SerializedName("date")
    @JvmField
    val date: Date? = null,

    @SerializedName("updated_date")
    val updatedDate: Date? = null,

    @SerializedName("kicker")
    val kicker: String? = null,

    @SerializedName("section_title")
    val sectionTitle: String? = null,

    @SerializedName("section_id")
    private val sectionId: String? = null,

    @SerializedName("list_layout_style")
    val listLayoutStyle: String? = null,

    @SerializedName("layout")
    val layout: String? = null,

    @SerializedName("content_external_url")
    var contentExternalUrl: String? = null,

    @SerializedName("summary")
    val headlineSummary: String? = null,

    @SerializedName("title")
    @JvmField
    val title: String? = null,

    @SerializedName("content_html_document")
    private var _contentHtmlDocument: ByteArray? = null,

    @SerializedName("photos")
    val photoGalleries: List<List<NewsPhoto>>? = null,

    @SerializedName("assets")
    val assets: List<NewsAsset>? = null,

    @SerializedName("list_group_title")
    val listGroupTitle: String? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("status_label")
    val statusLabel: String? = null,

    @SerializedName("status_label_color")
    val statusLabelColorString: String? = null,

    @SerializedName("byline")
    val byline: String? = null,

    @SerializedName("metered_paywall")
    val meteredPaywallAccess: String? = null,

    @SerializedName("swipe_disabled")
    val swipeDisabled: Boolean = false,

    @SerializedName("background_color")
    val backgroundColorString: String? = null,

    @SerializedName("content_hash")
    val contentHash: String? = null,

    @SerializedName("parent")
    val parent: String? = null,

    @SerializedName("list_image_url")
    val listImageUrl: String? = null,

    @SerializedName("use_raw_list_image_url")
    val useRawListImageUrl: Boolean? = null,

    @SerializedName("thumbnail_crop")
    val thumbnailCrop: NewsThumbnailCrop? = null,

    @SerializedName("image_width")
    val imageWidth: Int = 0,

    @SerializedName("image_height")
    val imageHeight: Int = 0,

    @SerializedName("image_crop")
    val imageCrop: NewsImageCrop? = null,

    @SerializedName("collection_header_icon_asset")
    private val _collectionIconAsset: String? = null,

    @SerializedName("collection_header_title")
    val collectionTitle: String? = null,

    @SerializedName("collection_header_subtitle")
    private val _collectionSubtitle: String? = null,

    @SerializedName("children")
    var children: MutableList<NewsArticle>? = null,

    @SerializedName("impression_beacons")
    val impressionBeacons: List<URL>? = null,

    @SerializedName("external_browser_url")
    val externalBrowserUrl: URL? = null,

    @SerializedName("offline_enabled")
    val offlineEnabled: Boolean = false,

    @SerializedName("original_index")
    var feedOriginalIndex: Int? = null,
    var overriddenOriginalIndex: Int? = null,
    var sourceFeedUrl: String? = null,
    private var _uuid: UUID? = null,
    var rawValues: @RawValue Map<String, Any>? = null
) : NewsItem, Parcelable {

    override val itemType: NewsItem.NewsItemType
        get() {
            return NewsItem.NewsItemType.ARTICLE
        }

    // MARK: - Inner types

    enum class MeteredPaywallAccess {
        /**
         * The constants' lowercase names are the exact strings compared against
         * meteredPaywallAccess below.
         */
        METERED,
        NO_ACCESS,
        FREE;

        /**
         * Lowercasing here lets METERED match the feed string "metered"; the comparison is
         * case-sensitive, so "Metered" would not match.
         */
        override fun toString(): String =
            name.lowercase(Locale.ROOT)
    }

    val meteredPaywallAccessType: MeteredPaywallAccess
        get() {
            return when {
                // A missing value counts as metered, the same result as the explicit "metered"
                // string.
                meteredPaywallAccess == null || MeteredPaywallAccess.METERED.toString() == meteredPaywallAccess ->
                    MeteredPaywallAccess.METERED

                MeteredPaywallAccess.NO_ACCESS.toString() == meteredPaywallAccess ->
                    MeteredPaywallAccess.NO_ACCESS

                MeteredPaywallAccess.FREE.toString() == meteredPaywallAccess ->
                    MeteredPaywallAccess.FREE

                else -> {
                    // Any other string, such as "Free" with a capital letter, is logged and
                    // treated as metered.
                    Log.warn("Unknown metered paywall access type, defaulting to metered: " + meteredPaywallAccess)
                    MeteredPaywallAccess.METERED
                }
            }
        }

    val articleType: NewsArticleType
        get() {
            // A null type skips the lookup and silently yields NORMAL.
            type?.let {
                try {
                    // Uppercasing maps "feature" to FEATURE; valueOf throws for a name with no
                    // matching constant, and the catch below logs it and falls through to NORMAL.
                    return NewsArticleType.valueOf(it.uppercase(Locale.ROOT))
                } catch (e: Exception) {
                    Log.error("Unsupported article type  " + type)
                }
            }
            return NewsArticleType.NORMAL
        }

    // MARK: - Public interface

    fun getContentHTMLDocument(): String? = _contentHtmlDocument?.let { String(it, StandardCharsets.UTF_8) }

    // Once the bytes are cleared, isContentless depends only on contentExternalUrl.
    fun clearContentHTMLDocument() {
        _contentHtmlDocument = null
    }

    // Parses id on first call and caches it in _uuid; a _uuid passed to the constructor is
    // returned without parsing.
    fun uuid(): UUID {
        _uuid?.let {
            return it
        }

        // UUID.fromString throws when id is not in UUID form, and nothing here catches it.
        _uuid = UUID.fromString(id)
        return _uuid!!
    }

    fun backgroundColor(): Int = try {
        // Prefixes "#", so "ff0000" becomes "#ff0000"; a null string becomes "#null" and a value
        // already starting with "#" becomes "##…", and both fail to parse and return 0.
        Color.parseColor("#" + backgroundColorString)
    } catch (e: Exception) {
        0
    }

    @Suppress("UNUSED")
    fun appendChild(article: NewsArticle) {
        // Creates the list on the first append, so an article parsed without children can still
        // take them.
        if (children == null) children = mutableListOf()
        children!!.add(article)
    }

    // Resolution order: the local override, then the feed id, which is asserted non-null, then a
    // random UUID.
    val publisherId: String
        get() = overriddenPublisherId ?: feedPublisherId.also {
            RAssert.assert(it != null)
        } ?: UUID.randomUUID().toString().also {
            // Storing the generated UUID keeps the id stable, so later reads return the same
            // value.
            overriddenPublisherId = it
        }

    // Prefers the local index over the feed's; when both are null the assertion is hit and 0 is
    // returned.
    fun getOriginalIndex(): Int = (overriddenOriginalIndex ?: feedOriginalIndex).also {
        RAssert.assert(it != null)
    } ?: 0

    fun getListLayoutStyleType(): NewsListCellLayoutStyle {
        // A FEATURE article gets the FEATURED style whatever its layout strings say.
        if (articleType == NewsArticleType.FEATURE) {
            return NewsListCellLayoutStyle.FEATURED
        }

        // Uses getLayoutStyle, which takes listLayoutStyle before layout; with neither set the
        // result is NONE.
        val typeString = getLayoutStyle() ?: return NewsListCellLayoutStyle.NONE
        return try {
            // A string matching no constant after uppercasing gives UNRECOGNIZED instead of
            // throwing.
            NewsListCellLayoutStyle.valueOf(typeString.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            NewsListCellLayoutStyle.UNRECOGNIZED
        }
    }

    fun getLayoutStyle(): String? = listLayoutStyle ?: layout

    // Parses the colour the same way as backgroundColor, with 0 on a null or malformed string.
    fun statusLabelColor(): Int = try {
        Color.parseColor("#" + statusLabelColorString)
    } catch (e: Exception) {
        0
    }

    // TextUtils.isEmpty counts both null and "" as no URL.
    fun shouldBeLoadedFromExternalUrl(): Boolean = !TextUtils.isEmpty(contentExternalUrl)

    val isContentless: Boolean
        get() {
            // An article is contentless only when it has neither a non-empty HTML body nor an
            // external URL; either one alone gives it content.
            return TextUtils.isEmpty(getContentHTMLDocument()) && TextUtils.isEmpty(contentExternalUrl)
        }

    // The collection icon and subtitle are exposed only when a collection title is present, and
    // are null otherwise.
    fun getCollectionIconAsset(): String? = if (collectionTitle == null) null else _collectionIconAsset
    fun getCollectionSubtitle(): String? = if (collectionTitle == null) null else _collectionSubtitle
}
