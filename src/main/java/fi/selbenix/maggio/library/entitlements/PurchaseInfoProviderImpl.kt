package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.model.IapProducts

/** Purchase information for [iapProducts], from what the store reports bought. */
class PurchaseInfoProviderImpl(
    private val productsGateway: UserProfilePurchasedProductsGateway,
    private val iapProducts: IapProducts,
) : PurchaseInfoProvider
