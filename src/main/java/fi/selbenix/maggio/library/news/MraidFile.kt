package fi.selbenix.maggio.library.news

// The asset pack's MRAID script, which article web views are given.
typealias MraidFile = java.io.File
