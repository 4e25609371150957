package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/** A top bar button's tint; null keeps the default. */
class ButtonConfig(val colorGroup: ColorGroup? = null)
