/*
 * Navigation modes a configuration can name; WITH_BUTTONS is the only one.
 */
package fi.selbenix.maggio.library.ui.config

enum class NavigationMode { WITH_BUTTONS }
