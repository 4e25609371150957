package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/** The app config's colours; the no-argument form gives the defaults. */
class ColorConfiguration(
    val libraryBackgroundColor: ColorGroup = ColorGroup.defaultBackground,
    val libraryTintColor: ColorGroup? = null,
    val colorAccent: ColorGroup? = null,
)
