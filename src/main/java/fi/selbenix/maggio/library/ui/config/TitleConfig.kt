package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/** The top bar title's font (an asset pack font name), size in sp and colour. */
class TitleConfig(
    val font: String = "default",
    val size: Float = 20f,
    val colorGroup: ColorGroup = ColorGroup.defaultForeground,
)
