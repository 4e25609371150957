package fi.selbenix.maggio.library.n3k

/**
 * Text measures for the feed styling; measures nothing until the styling asks.
 */
class TypefaceMetrics
