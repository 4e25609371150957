/*
 * A value type naming a springboard tab and its product tags, which can be serialized.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>,
) : Serializable {

    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        // Order matters: tabs "a" with ["x","y"] and "a" with ["y","x"] differ, while identical
        // contents give equal hashes.
        return identifier.hashCode() * 31 + productTags.contentHashCode()
    }

    override fun toString(): String {
        return "SpringboardTab(identifier=$identifier, productTags=${productTags.contentToString()})"
    }
}
