/*
 * Where the top bar places the app logo: left or centred.
 */
package fi.selbenix.maggio.library.ui.config

enum class AppLogoPosition { LEFT, CENTER }
