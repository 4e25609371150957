package fi.selbenix.maggio.library.util

import java.util.UUID

/** What a universal link points at. */
sealed class UniversalLinkParserResult {
    /**
     * The parser did not recognise the link, or parsing failed.
     */
    object None : UniversalLinkParserResult()
    data class Article(val id: String) : UniversalLinkParserResult()
    /** A section front's feed [url], absolute or relative to the news config's sectionBaseUrl. */
    data class SectionFrontUrl(val url: String) : UniversalLinkParserResult()
    data class Tab(val name: String) : UniversalLinkParserResult()
    /**
     * A malformed id makes the parser return None instead.
     */
    data class Edition(val id: UUID) : UniversalLinkParserResult()
    /**
     * The info object's values; empty when the link had no info.
     */
    data class SignIn(val viewInformation: Map<String, String>) : UniversalLinkParserResult()
    data class Register(val viewInformation: Map<String, String>) : UniversalLinkParserResult()
    data class Purchase(val viewInformation: Map<String, String>) : UniversalLinkParserResult()
    /** An HTML file of the asset pack. */
    data class Asset(val filename: String) : UniversalLinkParserResult()
}
