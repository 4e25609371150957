package fi.selbenix.maggio.library.ui.alerts

/** An alert that the app config asks to show once; a new [identifier] shows it again. */
class AppConfigAlert(val identifier: String = "", val title: String? = null, val message: String? = null)
