/*
 * Holds the settings for a top bar: two color groups, a logo asset with optional width, optional
 * search, button and toggle configurations, and a title configuration that defaults to null so
 * callers may omit it.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

public data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logoAsset: String,
    val logoWidth: Int?,
    val searchConfig: SearchConfig?,
    val settingsConfig: ButtonConfig?,
    val notificationsConfig: ButtonConfig?,
    val shareArticleConfig: ButtonConfig?,
    val bookmarkConfig: ToggleButtonConfig?,
    val downloadsConfig: ButtonConfig?,
    val audioPlayerConfig: ButtonConfig?,
    val titleConfig: TitleConfig? = null,
)
