package fi.selbenix.maggio.library.bookshelflist

/** A change or read of a list. */
sealed class Operation {
    data class Add(val id: String) : Operation()
    data class Delete(val id: String) : Operation()
    /**
     * GetAll is a single object, so every GetAll is equal, which update relies on to avoid
     * duplicates.
     */
    object GetAll : Operation()
}
