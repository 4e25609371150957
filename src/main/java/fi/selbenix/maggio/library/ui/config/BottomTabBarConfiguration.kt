package fi.selbenix.maggio.library.ui.config

/** The app config's bottom tab bar section; the bar keeps its default look. */
class BottomTabBarConfiguration {
    companion object {
        /**
         * Each call returns a new instance, which holds no settings.
         */
        fun defaultConfig(): BottomTabBarConfiguration = BottomTabBarConfiguration()
    }
}
