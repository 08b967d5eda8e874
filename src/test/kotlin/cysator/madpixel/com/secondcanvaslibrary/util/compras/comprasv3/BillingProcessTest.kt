/*
 * Drives BillingProcess under Robolectric against the BillingClient from the stubs folder, which
 * delivers its bind and purchase results through the main looper. PrintedCallbacks turns each
 * callback into a text line, and the tests compare those lines with expected lists, so the order
 * of the lines matters too. Every test builds a fresh Activity and a BillingProcess with in-app
 * SKU "a" and subscription SKU "s" through connect(), and idle() has to follow each step whose
 * callbacks are expected.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import example.PrintedCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingProcessTest {
    private lateinit var activity: Activity
    /**
     * JUnit creates a new test instance for each method, so this starts empty in each test; tests
     * that loop or have setup steps clear it themselves.
     */
    private val lines = mutableListOf<String>()
    private val callbacks = object : PrintedCallbacks() {
        override fun tell(line: String) { lines += line }
    }
    /**
     * Lines of one successful connection: details first, then purchases, which print as null
     * rather than [] when nothing of that type is owned, and the status last.
     */
    private val connected = listOf(
        "onQuerySkuDetailsInApp [a (inapp)]",
        "onQuerySkuDetailsSubscription [s (subs)]",
        "queryPurchaseResultInApp null",
        "queryPurchaseResultSubscription null",
        "billingInitialized true"
    )

    /**
     * Runs every task posted to the main looper, where binding and purchase results are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The constructor starts connecting, so idling right after it lets the whole connection
     * sequence reach the callbacks before connect returns.
     */
    private fun connect(retry: Boolean = true): BillingProcess {
        this.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val billingProcess = BillingProcess(this.activity, this.callbacks, arrayListOf("a"), arrayListOf("s"), retry)
        idle()
        return billingProcess
    }

    /** Connects, buys "a" with the stand-in set to paid, and clears what was told so far. */
    private fun connectAndBuy(): BillingProcess {
        val billingProcess = connect()
        // Set before launching so that the flow buys rather than cancels; as the first purchase of
        // this client it gets token1.
        billingProcess.billingClient!!.paid = true
        billingProcess.launchPurchaseFlow(billingProcess.inAppDetailList!![0])
        idle()
        this.lines.clear()
        return billingProcess
    }

    @Test
    fun connectQueriesDetailsAndPurchasesOfEachList() {
        val billingProcess = connect()
        assertEquals(this.connected, this.lines)
        assertTrue(billingProcess.isBillingProcessReady)
    }

    @Test
    fun refusedConnectionReportsNotInitialized() {
        // bindService then returns false, so the client reports BILLING_UNAVAILABLE at once and
        // BillingProcess queries nothing.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingClient.BIND_ACTION)
        connect()
        assertEquals(listOf("billingInitialized false"), this.lines)
    }

    @Test
    fun lostConnectionConnectsAgainOnlyWithRetry() {
        for (retry in listOf(true, false)) {
            connect(retry)
            this.lines.clear()
            // last() is the connection bound by this iteration's BillingProcess, because the
            // earlier one stays in the list; with retry the full connection sequence repeats, and
            // without it only the failure is told.
            shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.last().onServiceDisconnected(null)
            idle()
            assertEquals(if (retry) this.connected else listOf("billingInitialized false"), this.lines)
        }
    }

    @Test
    fun purchasedInfoQueriesPurchasesAgain() {
        connectAndBuy().getPurchasedInfo()
        assertEquals(listOf("queryPurchaseResultInApp [a token1]", "queryPurchaseResultSubscription null"), this.lines)
    }

    @Test
    fun fullInventoryPairsDetailsWithPurchasesOfTheSameQueryOnce() {
        val billingProcess = connectAndBuy()
        billingProcess.queryFullInventory()
        billingProcess.getPurchasedInfo()
        assertEquals(
            listOf("onInAppSkuDetailsAndPurchasesFetched [a (inapp)] [a token1]"),
            this.lines.filter { it.startsWith("onInApp") }
        )
        // An explicit list replaces the in-app SKUs for details only: purchases still come from
        // the in-app type query, so "a token1" is paired with b, and subscriptions are queried as
        // well.
        billingProcess.queryFullInventory(arrayListOf("b"))
        assertEquals("onInAppSkuDetailsAndPurchasesFetched [b (inapp)] [a token1]", this.lines.last { it.startsWith("onInApp") })
        assertTrue("onQuerySkuDetailsSubscription [s (subs)]" in this.lines)
    }

    @Test
    fun pendingPurchasesAreQueriedTwoSecondsLaterUnlessTheOwnerIsDestroyed() {
        val billingProcess = connect()
        for (destroyed in listOf(false, true)) {
            this.lines.clear()
            val owner = object : LifecycleOwner {
                override val lifecycle = LifecycleRegistry(this)
            }
            owner.lifecycle.currentState = Lifecycle.State.CREATED
            billingProcess.waitALittleAndQueryPendingPurchases(owner)
            if (destroyed) owner.lifecycle.currentState = Lifecycle.State.DESTROYED
            // At 1.9 s nothing has been told; by 2.9 s both purchase queries have run, unless the
            // owner reached DESTROYED first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
            assertEquals(emptyList<String>(), this.lines)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val queried = listOf("queryPurchaseResultInApp null", "queryPurchaseResultSubscription null")
            assertEquals(if (destroyed) emptyList() else queried, this.lines)
        }
    }

    @Test
    fun purchaseOutcomesReachTheirCallbacks() {
        val billingProcess = connect()
        this.lines.clear()
        // Called directly while paid is still false, the flow's posted outcome is USER_CANCELED,
        // which is told as billingCanceled once idle runs it.
        val params = BillingFlowParams.newBuilder().setSkuDetails(billingProcess.inAppDetailList!![0]).build()
        assertEquals(BillingClient.BillingResponseCode.OK, billingProcess.launchBillingFlow(this.activity, params))
        idle()
        billingProcess.billingClient!!.paid = true
        billingProcess.launchPurchaseFlow(billingProcess.inAppDetailList!![0])
        idle()
        billingProcess.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null)
        // OK with null purchases tells nothing, so only three lines are expected.
        billingProcess.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), null)
        assertEquals(listOf("billingCanceled", "billingPurchased [a token1]", "itemAlreadyOwned"), this.lines)
    }

    @Test
    fun onlyPurchasedUnacknowledgedPurchasesAreAcknowledged() {
        val billingProcess = connectAndBuy()
        // Only the purchased, unacknowledged purchase is acknowledged; the acknowledged copy and
        // the pending copy tell nothing.
        billingProcess.acknowledgePurchase(Purchase("a", "token1", Purchase.PurchaseState.PURCHASED, false)).get()
        billingProcess.acknowledgePurchase(Purchase("a", "token1", Purchase.PurchaseState.PURCHASED, true)).get()
        billingProcess.acknowledgePurchase(Purchase("a", "token1", Purchase.PurchaseState.PENDING, false)).get()
        assertEquals(listOf("onPurchaseAknoweledged a token1"), this.lines)
    }
}
