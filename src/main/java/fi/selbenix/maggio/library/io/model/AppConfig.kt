package fi.selbenix.maggio.library.io.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.ads.BannerAdConfig
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig
import fi.selbenix.maggio.library.model.PaywallConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig
import fi.selbenix.maggio.library.ui.alerts.AppConfigAlert
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/** The app config JSON, read with Gson: the keys are the field names, and any may be left out. */
class AppConfig : TabGroupConfigProvider {
    @JvmField val newsConfig: NewsConfig? = null
    @JvmField val tabGroups: Array<TabGroupConfig>? = null
    @JvmField val tabConfigurations: Array<TabConfiguration>? = null
    @JvmField val bottomTabBarConfiguration: BottomTabBarConfiguration? = null
    @JvmField val colorsConfiguration: ColorConfiguration? = null
    @JvmField val topBarConfig: TopBarConfig? = null
    @JvmField val alert: AppConfigAlert? = null
    @JvmField val inAppUpdateConfig: InAppUpdateConfig? = null
    // Read only as a whole: the welcome view shows once per distinct value.
    @JvmField val showOnLaunchConfigurations: JsonArray? = null
    @JvmField val paywallConfiguration: PaywallConfiguration? = null
    @JvmField val entitlementsUrl: String? = null
    @JvmField val entitlementsMethod: String? = null
    @JvmField val oauth2Config: OAuth2Config? = null
    @JvmField val bookshelfListConfig: BookshelfListConfig? = null
    @JvmField val assetPackManifestUrl: String? = null
    /**
     * False when the key is absent.
     */
    @JvmField val isEditionsSdkEnabled: Boolean = false
    @JvmField val editionsFeedUrl: String? = null
    @JvmField val editionsBookmarksUrl: String? = null
    val editionsIssueMetadataUrl: String? = null
    @JvmField val editionsErrorAssetMapping: EditionsErrorAssetMapping? = null
    @JvmField val reviewPromptConfig: ReviewPromptConfig? = null
    @JvmField val privacyPolicyConfiguration: PrivacyPolicyConfiguration? = null
    // Set when consent is asked by an external consent tool.
    @JvmField val externalCmpConfig: JsonObject? = null
    // URLs that error reports are posted to.
    @JvmField val remoteReporting: List<String>? = null
    @JvmField val forceForegroundRestartIdentifier: String? = null
    @JvmField val richieAppId: String? = null
    @JvmField val frontSectionBannerAd: BannerAdConfig? = null
    // Handed to the books library as it is.
    @JvmField val booksConfig: JsonObject? = null
    @JvmField val httpAnalyticsConfiguration: HttpAnalyticsConfiguration? = null
    @JvmField val pushNotificationsConfiguration: PushNotificationsConfiguration? = null

    /**
     * True when the key is present, even for an empty object.
     */
    val hasBooksConfig: Boolean get() = booksConfig != null

    /**
     * An empty id counts as missing.
     */
    fun hasRichieAppId(): Boolean = !richieAppId.isNullOrEmpty()

    // True when a tab shows editions (issues).
    fun containsIssues(): Boolean = tabConfigurations?.any { it.mainProductTags != null } == true

    /**
     * Tabs come in the group's tabIds order, and ids without a configuration are skipped. Null
     * when the group is unknown or has no tabIds.
     */
    fun getTabsForGroup(groupName: String?): List<TabConfiguration>? =
        getGroupConfig(groupName)?.tabIds?.mapNotNull { id -> tabConfigurations?.firstOrNull { it.identifier == id } }

    /**
     * The first group with this name. Duplicate names after it are never found.
     */
    override fun getGroupConfig(name: String?): TabGroupConfig? = tabGroups?.firstOrNull { it.name == name }
}

/**
 * The endpoint that analytics events are posted to as JSON.
 */
class HttpAnalyticsConfiguration(val url: String)

/** The privacy policy page (an asset pack file) and the consent keys it asks for. */
class PrivacyPolicyConfiguration(val asset: String?, val consentKeys: List<String>?)
