package fi.selbenix.maggio.library.util

/** What opening a universal link did. */
enum class UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    /**
     * The parser did not recognise the link; completion hears false.
     */
    NOT_HANDLED,
}
