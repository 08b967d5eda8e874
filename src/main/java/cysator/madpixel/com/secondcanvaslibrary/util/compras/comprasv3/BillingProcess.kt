/*
 * Wraps the Play Billing client for one activity, reporting results mostly through
 * BillingCallbacks. Building an instance creates the client and connects at once, and a successful
 * setup queries SKU details and owned purchases for whichever in-app and subscription SKU lists
 * are set. In-app details and in-app purchases are kept in shared fields so that
 * queryFullInventory can join their two asynchronous answers into one callback. Purchases start
 * through launchBillingFlow, their results arrive in onPurchasesUpdated, and acknowledgement runs
 * in a coroutine-backed future.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.future

/**
 * Either SKU list may be null; a null list skips both its detail query and its purchase query.
 */
class BillingProcess(
    private val activity: Activity,
    private val billingCallbacks: BillingCallbacks,
    private var skuListInApp: ArrayList<String>? = null,
    private var skuListSubscription: ArrayList<String>? = null,
    private var retryOnConnectionFailed: Boolean
) : PurchasesUpdatedListener {

    /**
     * Set by each successful in-app details answer and cleared by queryFullInventory, so null
     * means the current query has not yet answered.
     */
    var inAppDetailList: List<SkuDetails>? = null
        private set
    var subscriptionDetailList: List<SkuDetails>? = null
        private set
    var billingClient: BillingClient? = null
        private set

    /**
     * True from queryFullInventory until whichever in-app answer, details or purchases, arrives
     * second; that answer clears it and fires the combined callback.
     */
    private var queryingFullInventory = false
    /**
     * Null until an in-app purchase query succeeds; an empty list means none are owned, so the
     * join can tell "no purchases" from "no answer yet".
     */
    private var inAppPurchases: MutableList<Purchase>? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the fields above
     * already hold their defaults when connecting starts.
     */
    init {
        this.initBillingProcess()
    }

    private fun initBillingProcess() {
        // Registering this as the listener routes every purchase result to onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.activity)
            .setListener(this)
            .enablePendingPurchases().build()

        this.establishConnection()
    }

    private fun establishConnection() {
        // Each setup result reports billingInitialized once, with true only for OK. USER_CANCELED
        // and ITEM_ALREADY_OWNED also fire their own callback first, and any other code reports
        // false alone.
        this.billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponse: BillingResult) {
                var status = false
                when (billingResponse.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        this@BillingProcess.querySkuDetails()
                        this@BillingProcess.queryPurchases()
                        status = true
                    }
                    BillingClient.BillingResponseCode.USER_CANCELED ->
                        this@BillingProcess.billingCallbacks.billingCanceled()
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                        this@BillingProcess.billingCallbacks.itemAlreadyOwned()
                }
                this@BillingProcess.billingCallbacks.billingInitialized(status)
            }

            override fun onBillingServiceDisconnected() {
                // Reconnects at once, with no delay or retry limit, while the flag stays true.
                if (this@BillingProcess.retryOnConnectionFailed) {
                    this@BillingProcess.establishConnection()
                } else {
                    this@BillingProcess.billingCallbacks.billingInitialized(false)
                }
            }
        })
    }

    /**
     * A null argument keeps the stored list, so a call with no arguments re-queries the current
     * lists. If skuListInApp is null, no in-app query runs and the join flag stays true.
     */
    fun queryFullInventory(
        inApplist: ArrayList<String>? = null,
        subscriptionList: ArrayList<String>? = null
    ) {

        // Set before starting both queries so their callbacks, in either order, see the join
        // pending. The earlier in-app answers are forgotten, so each answer waits for the other
        // one of this query.
        this.queryingFullInventory = true
        this.inAppDetailList = null
        this.inAppPurchases = null
        if (inApplist != null) {
            this.skuListInApp = inApplist
        }
        if (subscriptionList != null) {
            this.skuListSubscription = subscriptionList
        }
        this.querySkuDetails()
        this.queryPurchases()
    }

    private fun querySkuDetails() {

        this.skuListInApp?.let {
            val paramsBuilder = SkuDetailsParams.newBuilder()
            paramsBuilder.setSkusList(it).setType(BillingClient.SkuType.INAPP)
            // A non-OK answer leaves inAppDetailList null, so the join cannot complete for this
            // query.
            this.billingClient!!.querySkuDetailsAsync(paramsBuilder.build()) { billingResult, mutableList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    this@BillingProcess.inAppDetailList = mutableList
                    this@BillingProcess.billingCallbacks.onQuerySkuDetailsInApp(mutableList)
                    if (this@BillingProcess.queryingFullInventory) {
                        // If purchases answered first, inAppPurchases is already non-null, and
                        // this answer finishes the join with both lists.
                        if (this@BillingProcess.inAppPurchases != null) {
                            this@BillingProcess.queryingFullInventory = false
                            this@BillingProcess.billingCallbacks.onInAppSkuDetailsAndPurchasesFetched(
                                this@BillingProcess.inAppDetailList as MutableList<SkuDetails>?,
                                this@BillingProcess.inAppPurchases
                            )
                        }
                    }
                }
            }
        }

        this.skuListSubscription?.let {
            val paramsBuilder = SkuDetailsParams.newBuilder()
            paramsBuilder.setSkusList(it).setType(BillingClient.SkuType.SUBS)
            // Subscription details are stored and reported on their own and take no part in the
            // join.
            this.billingClient!!.querySkuDetailsAsync(paramsBuilder.build()) { billingResult, mutableList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    this@BillingProcess.subscriptionDetailList = mutableList
                    this@BillingProcess.billingCallbacks.onQuerySkuDetailsSubscription(mutableList)
                }
            }
        }
    }


    fun waitALittleAndQueryPendingPurchases(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch {
            // Runs in the owner's lifecycleScope, so the query is skipped if the owner is
            // destroyed within these 2000 ms.
            delay(2000)
            this@BillingProcess.queryPurchases()
        }
    }

    /**
     * Also run after setup and by getPurchasedInfo, where the join flag is false, so only the
     * per-type callbacks fire.
     */
    private fun queryPurchases() {
        if (this.skuListInApp != null) {
            this.billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, mutableList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A non-empty list is stored and passed on as is. An empty one is stored as an
                    // empty list but reported to queryPurchaseResultInApp as null.
                    if (mutableList.size > 0) {
                        this@BillingProcess.inAppPurchases = mutableList
                        this@BillingProcess.billingCallbacks.queryPurchaseResultInApp(
                            mutableList
                        )
                        if (this@BillingProcess.queryingFullInventory) {
                            if (this@BillingProcess.inAppDetailList != null) {
                                this@BillingProcess.queryingFullInventory = false
                                this@BillingProcess.billingCallbacks.onInAppSkuDetailsAndPurchasesFetched(
                                    this@BillingProcess.inAppDetailList as MutableList<SkuDetails>?,
                                    this@BillingProcess.inAppPurchases
                                )
                            }
                        }
                    } else {
                        // Storing an empty list rather than null lets the join complete: if
                        // details already arrived and nothing is owned, the combined callback gets
                        // the details and an empty list.
                        this@BillingProcess.inAppPurchases = ArrayList()
                        this@BillingProcess.billingCallbacks.queryPurchaseResultInApp(null)
                        if (this@BillingProcess.queryingFullInventory) {
                            if (this@BillingProcess.inAppDetailList != null) {
                                this@BillingProcess.queryingFullInventory = false
                                this@BillingProcess.billingCallbacks.onInAppSkuDetailsAndPurchasesFetched(
                                    this@BillingProcess.inAppDetailList as MutableList<SkuDetails>?,
                                    this@BillingProcess.inAppPurchases
                                )
                            }
                        }
                    }
                } else {
                    // A failed query reports null but leaves inAppPurchases untouched, so a
                    // pending join keeps waiting.
                    this@BillingProcess.billingCallbacks.queryPurchaseResultInApp(null)
                }
            }
        }
        if (this.skuListSubscription != null) {
            this.billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, mutableList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // An empty result and a failed query both report null, so the callback cannot
                    // tell them apart.
                    if (mutableList.size > 0) {
                        this@BillingProcess.billingCallbacks.queryPurchaseResultSubscription(
                            mutableList
                        )
                    } else {
                        this@BillingProcess.billingCallbacks.queryPurchaseResultSubscription(null)
                    }
                } else {
                    this@BillingProcess.billingCallbacks.queryPurchaseResultSubscription(null)
                }
            }
        }
    }

    /**
     * Uses the activity given at construction and drops the launch response code.
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails?) {
        this.launchBillingFlow(
            this@BillingProcess.activity,
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails!!).build()
        )
    }

    /**
     * Returns only the code for opening the flow; the outcome of the purchase arrives later in
     * onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): Int {
        val billingResult = billingClient!!.launchBillingFlow(activity!!, params)
        return billingResult.responseCode
    }

    private fun showToastMessage(message: String) {
        Toast.makeText(this@BillingProcess.activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // OK with a null list fires no callback. Every code other than OK and ITEM_ALREADY_OWNED,
        // errors included, is reported as billingCanceled.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> if (purchases != null) this.billingCallbacks.billingPurchased(
                purchases as MutableList<Purchase>
            )
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                this.billingCallbacks.itemAlreadyOwned()
            else -> this.billingCallbacks.billingCanceled()
        }
    }

    /**
     * Reflects the live connection, so it can turn false after a disconnect even though setup once
     * succeeded.
     */
    val isBillingProcessReady: Boolean
        get() = billingClient!!.isReady

    /**
     * Re-runs both purchase queries without setting the join flag.
     */
    fun getPurchasedInfo() {
        this.queryPurchases()
    }

    /**
     * The future completes once doAcknowledgePurchase returns, which is after the request is sent,
     * not when its answer arrives.
     */
    fun acknowledgePurchase(purchase: Purchase) = GlobalScope.future {
        this@BillingProcess.doAcknowledgePurchase(purchase)
    }

    private suspend fun doAcknowledgePurchase(purchase: Purchase) {
        // Pending purchases and purchases that are already acknowledged are left alone.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                withContext(Dispatchers.IO) {
                    this@BillingProcess.billingClient?.acknowledgePurchase(
                        acknowledgePurchaseParams.build()
                    ) { billingResponse ->
                        if (billingResponse.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Only an OK answer is reported; failures fire no callback.
                            this@BillingProcess.billingCallbacks.onPurchaseAknoweledged(purchase)
                        }
                    }
                }
            }
        }
    }

}
