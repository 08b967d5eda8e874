// A plain stand-in for Google Play billing, which no registry here serves: only what BillingProcess
// calls. It connects through Android's bindService and answers unpaid: a purchase flow ends as
// USER_CANCELED, unless test code sets `paid`, when it buys the SKU, which from then on is owned.
package com.android.billingclient.api

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val type: String)

data class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(billingResult: BillingResult, skuDetails: MutableList<SkuDetails>?) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams(val skusList: List<String>, val type: String) {
    class Builder {
        private var skusList = listOf<String>()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skusList, type)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }
    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingClient(private val context: Context, private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder(private val context: Context) {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Changes nothing here; the Play Billing Library's build() refuses to build a client
         * unless this was called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(context, listener)
    }

    companion object {
        const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        fun newBuilder(context: Context) = Builder(context)
    }

    var isReady = false
        private set

    /** Set only by test code: purchase flows then buy instead of being cancelled. */
    var paid = false

    /** The purchases owned, each with its SKU type. */
    private val owned = mutableListOf<Pair<String, Purchase>>()

    fun startConnection(listener: BillingClientStateListener) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                isReady = true
                listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                isReady = false
                listener.onBillingServiceDisconnected()
            }
        }
        if (!context.bindService(Intent(BIND_ACTION).setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE)) {
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE))
        }
    }

    /**
     * Answers at once, on the caller's thread and with OK, giving details for every requested SKU;
     * the library answers asynchronously, with only the SKUs that Play knows.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(
            BillingResult(BillingResponseCode.OK),
            params.skusList.map { SkuDetails(it, params.type) }.toMutableList()
        )

    /**
     * Also answers at once, from purchases made through this client only; the library answers
     * asynchronously with what Play records for the account.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(
            BillingResult(BillingResponseCode.OK),
            owned.filter { it.first == skuType }.map { it.second }.toMutableList()
        )

    /** Returns OK at once; the outcome reaches the PurchasesUpdatedListener later, on the main thread. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            if (paid) {
                val skuDetails = params.skuDetails
                val purchase = Purchase(skuDetails.sku, "token${owned.size + 1}", Purchase.PurchaseState.PURCHASED, false)
                owned += skuDetails.type to purchase
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Finishes on the caller's thread before returning, unlike the library's asynchronous answer.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val index = owned.indexOfFirst { it.second.purchaseToken == params.purchaseToken }
        if (index >= 0) owned[index] = owned[index].let { it.first to it.second.copy(isAcknowledged = true) }
        listener.onAcknowledgePurchaseResponse(
            BillingResult(if (index >= 0) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
        )
    }
}
