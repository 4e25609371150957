package fi.selbenix.maggio.library.event

/** How the user moved between articles, as analytics names it. */
enum class Gesture(val value: String) {
    /**
     * The value is the string sent in analytics events, so renaming it changes the data.
     */
    TAP("tap"),
    SWIPE("swipe"),
    BACK("back"),
}
