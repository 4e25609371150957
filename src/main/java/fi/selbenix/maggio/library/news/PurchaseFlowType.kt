package fi.selbenix.maggio.library.news

/** The flow a purchase page is opened for; value is what the page receives. */
enum class PurchaseFlowType(val value: String) {
    /**
     * The enum's only flow.
     */
    PURCHASE("purchase"),
}
