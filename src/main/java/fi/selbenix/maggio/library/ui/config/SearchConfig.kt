package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/** The search page's feed URL template and the search button's tint. */
class SearchConfig(val searchBaseUrlTemplate: String? = null, val searchColorGroup: ColorGroup? = null)
