// Replacement of the outside library fi.selbenix.common: a value that may be absent, for streams that can't carry null.
package fi.selbenix.common

data class Optional<T>(val value: T?)
