/*
 * Declares the events a billing process reports to its app: connection status, SKU details and
 * owned purchases for each SKU type, and the outcomes of purchase flows and acknowledgements.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/** What BillingProcess reports to the app that uses it. */
interface BillingCallbacks {
    fun billingInitialized(status: Boolean)
    fun billingCanceled()
    fun itemAlreadyOwned()
    fun onQuerySkuDetailsInApp(skuDetails: MutableList<SkuDetails>?)
    fun onQuerySkuDetailsSubscription(skuDetails: MutableList<SkuDetails>?)
    /**
     * Details and purchases that come from the same in-app query, told together.
     */
    fun onInAppSkuDetailsAndPurchasesFetched(skuDetails: MutableList<SkuDetails>?, purchases: MutableList<Purchase>?)
    fun queryPurchaseResultInApp(purchases: MutableList<Purchase>?)
    fun queryPurchaseResultSubscription(purchases: MutableList<Purchase>?)
    fun billingPurchased(purchases: MutableList<Purchase>)
    fun onPurchaseAknoweledged(purchase: Purchase)
}
