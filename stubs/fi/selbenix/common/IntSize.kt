// Replacement of the outside library fi.selbenix.common: a size in whole pixels.
package fi.selbenix.common

data class IntSize(val width: Int, val height: Int)
