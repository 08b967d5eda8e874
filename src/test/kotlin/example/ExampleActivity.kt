/*
 * Wires BillingProcess into an app so that each result triggers the next step: a successful
 * initialization asks for the full inventory, and the combined in-app result starts buying the
 * first SKU it holds. PrintedCallbacks turns every callback into one text line passed to tell,
 * which prints by default and which tests override to capture the lines.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3.BillingCallbacks
import cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3.BillingProcess

/**
 * An app's Activity selling two in-app products and a subscription. Once billing is initialized it
 * asks for the full inventory, then launches the purchase flow for the first in-app SKU it got.
 */
class ExampleActivity : Activity() {
    /**
     * lateinit because the callbacks refer to it before it is assigned; they only read it after a
     * successful setup, which arrives through the main looper after the constructor has returned,
     * and a false status leaves it untouched.
     */
    private lateinit var billingProcess: BillingProcess

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callbacks = object : PrintedCallbacks() {
            override fun billingInitialized(status: Boolean) {
                super.billingInitialized(status)
                if (status) this@ExampleActivity.billingProcess.queryFullInventory()
            }

            override fun onInAppSkuDetailsAndPurchasesFetched(skuDetails: MutableList<SkuDetails>?, purchases: MutableList<Purchase>?) {
                super.onInAppSkuDetailsAndPurchasesFetched(skuDetails, purchases)
                // firstOrNull means that a null or empty detail list launches nothing.
                skuDetails?.firstOrNull()?.let { this@ExampleActivity.billingProcess.launchPurchaseFlow(it) }
            }
        }
        this.billingProcess = BillingProcess(this, callbacks, arrayListOf("coins_100", "coins_500"), arrayListOf("premium_monthly"), true)
    }
}

/** Tells each result in one line. */
open class PrintedCallbacks : BillingCallbacks {
    /**
     * Every callback goes through here, so overriding this one method redirects all output.
     */
    open fun tell(line: String) = println(line)

    /**
     * A null list stays null and prints as "null", unlike an empty one, which prints "[]"; each
     * entry reads like "a (inapp)".
     */
    private fun skus(skuDetails: List<SkuDetails>?) = skuDetails?.map { "${it.sku} (${it.type})" }
    private fun tokens(purchases: List<Purchase>?) = purchases?.map { "${it.sku} ${it.purchaseToken}" }

    override fun billingInitialized(status: Boolean) = tell("billingInitialized $status")
    override fun billingCanceled() = tell("billingCanceled")
    override fun itemAlreadyOwned() = tell("itemAlreadyOwned")
    override fun onQuerySkuDetailsInApp(skuDetails: MutableList<SkuDetails>?) = tell("onQuerySkuDetailsInApp ${skus(skuDetails)}")
    override fun onQuerySkuDetailsSubscription(skuDetails: MutableList<SkuDetails>?) = tell("onQuerySkuDetailsSubscription ${skus(skuDetails)}")
    override fun onInAppSkuDetailsAndPurchasesFetched(skuDetails: MutableList<SkuDetails>?, purchases: MutableList<Purchase>?) =
        tell("onInAppSkuDetailsAndPurchasesFetched ${skus(skuDetails)} ${tokens(purchases)}")
    override fun queryPurchaseResultInApp(purchases: MutableList<Purchase>?) = tell("queryPurchaseResultInApp ${tokens(purchases)}")
    override fun queryPurchaseResultSubscription(purchases: MutableList<Purchase>?) = tell("queryPurchaseResultSubscription ${tokens(purchases)}")
    override fun billingPurchased(purchases: MutableList<Purchase>) = tell("billingPurchased ${tokens(purchases)}")
    override fun onPurchaseAknoweledged(purchase: Purchase) = tell("onPurchaseAknoweledged ${purchase.sku} ${purchase.purchaseToken}")
}
