/*
 * Drives a paywall activity by posting page messages to its WebView and checks how purchases,
 * restores, subscription changes, checkout modes, manage/refund and trial eligibility end: the
 * toast shown, the activity's result code and extras, whether it finishes, and which scripts reach
 * the page. Each test starts from a configured SDK with the main looper advanced past the bridge's
 * start window. It may set PaidStore as SelraTor.store or install a presentation handler, then
 * opens a paywall through open and posts messages. Teardown destroys every launched activity and
 * resets the SDK, so store and handler settings do not carry into the next test.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.selrator.TestPage
import io.selrator.webview.WebViewPaywallActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Base64

/** A store that has been paid: set only by these tests. */
private class PaidStore(private val owned: List<String> = emptyList()) : BillingStore {
    /**
     * Every purchase succeeds at once with the requested product and a fixed transaction id, so
     * tests using this store only exercise what the paywall does after a successful purchase.
     */
    override suspend fun purchase(activity: Activity, productId: String) = PurchaseResult.Purchased(productId, "tx-1")
    /**
     * Reports each id in owned as a restored purchase; with the default empty list the query
     * succeeds but restores nothing.
     */
    override suspend fun queryPurchases() = Result.success(owned.map { RestoredPurchase(it) })
    /**
     * A subscription change also succeeds, returning the new product with its own transaction id,
     * which is the name the upgrade toast shows.
     */
    override suspend fun changeSubscription(activity: Activity, newProductId: String, currentProductId: String) =
        PurchaseResult.Purchased(newProductId, "tx-2")
}

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Every controller launched in a test, kept so reset can destroy them; both open and the
     * direct launch in the checkout test add to it.
     */
    private val opened = mutableListOf<ActivityController<WebViewPaywallActivity>>()

    @Before
    fun configure() {
        // The tests later replace store or presentation handler on this configured SDK, so
        // configure must run first.
        SelraTor.configure(RuntimeEnvironment.getApplication(), "test-key")
        // The bridge refuses purchases and subscription changes within 2 s of the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @After
    fun reset() {
        // Activities are destroyed before the SDK reset so no paywall from this test is still
        // alive when SDK state is cleared.
        opened.forEach { it.destroy() }
        TestPage.resetSdk()
    }

    /**
     * postPurchase is spliced in as raw text before "packages", so a non-empty value must be a
     * complete key/value pair ending in a comma; for example
     * open(""""postPurchaseAction":{"type":"stay"},""") gives
     * {"id":"pw1","postPurchaseAction":{"type":"stay"},"packages":[...]}. The first package names
     * pro at top level and the second names basic under metadata. The controller is recorded in
     * opened and the WebView load is finished before the activity is returned.
     */
    private fun open(postPurchase: String = ""): WebViewPaywallActivity =
        TestPage.launchPaywall(
            """{"id":"pw1",$postPurchase"packages":[{"product_identifier":"pro"},{"metadata":{"product_identifier":"basic"}}]}"""
        ).also { opened += it }.get().also { TestPage.finishLoad(it.webView) }

    /**
     * Buys pro, the first package's product.
     */
    private fun buy(activity: WebViewPaywallActivity) =
        TestPage.post(activity.webView, "purchase", """{"productIdentifier":"pro"}""")

    @Test
    fun purchaseWithTheStandInFailsAndKeepsThePaywallOpen() {
        val activity = open()
        buy(activity)
        // The failure surfaces asynchronously, so the test waits for a toast before reading it.
        TestPage.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Purchase failed: No store is available", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The failed purchase leaves the result at RESULT_CANCELED and the activity open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun paidPurchaseReturnsTheProductTellsThePageAndDismisses() {
        SelraTor.store = PaidStore()
        val dismissed = mutableListOf<String>()
        // onDismiss receives the paywall id, so one dismissal is recorded as pw1.
        SelraTor.currentPresentationHandler = PaywallPresentationHandler(onDismiss = { dismissed += it })
        val activity = open()
        buy(activity)
        TestPage.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("pro", shadowOf(activity).resultIntent.getStringExtra("product_id"))
        // The page must have received a post_purchase script naming the dismiss action.
        assertTrue(TestPage.scripts(activity.webView).any { "selrator:post_purchase" in it && "\"dismiss\"" in it })
        assertEquals(listOf("pw1"), dismissed)
    }

    @Test
    fun keepOpenHandlerLeavesThePaywallOpenAfterPaying() {
        SelraTor.store = PaidStore()
        SelraTor.currentPresentationHandler =
            PaywallPresentationHandler(onPurchaseSuccess = { PostPurchaseBehavior.KEEP_OPEN })
        val activity = open()
        buy(activity)
        // The wait is on the result code because with KEEP_OPEN the activity never starts
        // finishing.
        TestPage.waitFor { shadowOf(activity).resultCode == Activity.RESULT_OK }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun openUrlActionWaitsItsDelayThenOpensTheUrlAndDismisses() {
        SelraTor.store = PaidStore()
        // delayMs of 5000 holds the open_url action back, so right after the purchase nothing has
        // started and the paywall is still open.
        val activity = open(""""postPurchaseAction":{"type":"open_url","url":"https://example.com/thanks","delayMs":5000},""")
        buy(activity)
        assertFalse(activity.isFinishing)
        // Advancing the main looper by the delay runs the action: a VIEW intent for the URL is
        // started and the paywall finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/thanks", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restoreWithOwnedItemsFinishesWithActionRestore() {
        // One owned product gives one restored purchase, hence the toast "Restored 1 purchase(s)".
        SelraTor.store = PaidStore(owned = listOf("pro"))
        val activity = open()
        TestPage.post(activity.webView, "restore")
        TestPage.waitFor { activity.isFinishing }
        // A successful restore finishes with the result extra action set to restore.
        assertEquals("restore", shadowOf(activity).resultIntent.getStringExtra("action"))
        assertEquals("Restored 1 purchase(s)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreWithNothingOwnedOnlyToasts() {
        // No PaidStore is set here; the test expects only a toast saying there is nothing to
        // restore, with the paywall left open.
        val activity = open()
        TestPage.post(activity.webView, "restore")
        TestPage.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No purchases to restore", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun upgradeShowsItsToastAndRunsTheStayAction() {
        SelraTor.store = PaidStore()
        val activity = open(""""postPurchaseAction":{"type":"stay"},""")
        // PaidStore.changeSubscription returns the new product, pro_year, which the toast names.
        TestPage.post(activity.webView, "upgrade_subscription", """{"currentProductIdentifier":"pro","newProductIdentifier":"pro_year"}""")
        TestPage.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Subscription upgraded to pro_year", ShadowToast.getTextOfLatestToast())
        // The configured stay action is passed to the page as a post_purchase script, and the
        // activity stays open.
        assertTrue(TestPage.scripts(activity.webView).any { "selrator:post_purchase" in it && "\"stay\"" in it })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun downgradeWithTheStandInShowsTheFailureToast() {
        val activity = open()
        // A failed downgrade uses the subscription-change prefix rather than the purchase one,
        // followed by the same store message.
        TestPage.post(activity.webView, "downgrade_subscription", """{"currentProductIdentifier":"pro_year","newProductIdentifier":"pro"}""")
        TestPage.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Subscription change failed: No store is available", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun checkoutModesAndAnUnconfiguredSdkReturnResultsWithoutTheStore() {
        val custom = open()
        // custom_checkout opens customCheckoutUrl and records the action without BillingStore; the
        // assertions follow the post with no waitFor, so this path is expected to complete
        // synchronously.
        TestPage.post(custom.webView, "purchase",
            """{"productIdentifier":"pro","checkoutMode":"custom_checkout","customCheckoutUrl":"https://pay.example.com","autoDismissPaywall":true}""")
        assertEquals("https://pay.example.com", shadowOf(custom).nextStartedActivity.dataString)
        assertEquals("custom_checkout", shadowOf(custom).resultIntent.getStringExtra("action"))
        val web = open()
        // app_to_web_checkout reports action web_checkout and echoes the mode in checkout_mode.
        TestPage.post(web.webView, "purchase", """{"productIdentifier":"pro","checkoutMode":"app_to_web_checkout"}""")
        assertEquals("web_checkout", shadowOf(web).resultIntent.getStringExtra("action"))
        assertEquals("app_to_web_checkout", shadowOf(web).resultIntent.getStringExtra("checkout_mode"))
        // After reset the SDK is unconfigured; this paywall nests its product under product, so
        // resolving the id must read that shape.
        SelraTor.reset()
        val unconfigured = TestPage.launchPaywall("""{"id":"pw2","packages":[{"product":{"product_identifier":"pro_month"}}]}""")
            .also { opened += it }.get().also { TestPage.finishLoad(it.webView) }
        // comp-cta names no package product, yet the paywall is expected to finish at once with
        // the first package's product, pro_month.
        TestPage.post(unconfigured.webView, "purchase", """{"productIdentifier":"comp-cta"}""")
        assertTrue(unconfigured.isFinishing)
        assertEquals("pro_month", shadowOf(unconfigured).resultIntent.getStringExtra("product_id"))
        val byPackage = open()
        // monthly matches no field in the config, and the result is expected to be pro, the first
        // package's top-level product_identifier.
        TestPage.post(byPackage.webView, "purchase", """{"packageId":"monthly"}""")
        assertEquals("pro", shadowOf(byPackage).resultIntent.getStringExtra("product_id"))
    }

    @Test
    fun manageOpensTheStorePageAndRefundTellsDelegateBusAndAnalytics() {
        // Collects, in arrival order, what the delegate, the event bus and the analytics callback
        // receive.
        val told = mutableListOf<String>()
        SelraTor.setDelegate(object : SelraTorDelegate {
            override fun onRequestRefundStarted(productId: String?) { told += "delegate:$productId" }
            override fun onAnalyticsEvent(event: SelraTorAnalyticsEvent) { told += "analytics:${event.name}" }
        })
        // The subscription is keyed by event name and reads the product from the event's
        // product_id property.
        val bus = SelraTorEventBus.subscribe("request_refund_started") { told += "bus:${it.properties["product_id"]}" }
        val activity = open()
        // manage_subscription starts a VIEW intent whose URL ends with a package query naming this
        // app.
        TestPage.post(activity.webView, "manage_subscription")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.endsWith("package=${activity.packageName}"))
        TestPage.post(activity.webView, "request_refund", """{"productIdentifier":"pro"}""")
        // Listeners are removed before the assertions so a failing check cannot leave them
        // attached.
        SelraTorEventBus.unsubscribe(bus)
        SelraTor.setDelegate(null)
        // Expected order: delegate first, then the bus, then the analytics event named
        // request_refund_started.
        assertEquals(listOf("delegate:pro", "bus:pro", "analytics:request_refund_started"), told)
        // A refund request only shows this toast and leaves the paywall open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Refunds are issued"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun trialEligibilityIsMergedIntoTheInjectedPackages() {
        // pro is owned and basic is not, which drives the eligibility flags checked below.
        SelraTor.store = PaidStore(owned = listOf("pro"))
        val activity = open()
        // Finds each script carrying an atob('...') argument, base64-decodes it as JSON, takes its
        // packages array, and keeps the last one whose first package has isEligibleForIntro; it
        // stays null until such an injection has happened.
        fun injected() = TestPage.scripts(activity.webView)
            .mapNotNull { Regex("atob\\('([^']+)'\\)").find(it)?.groupValues?.get(1) }
            .map { JSONObject(String(Base64.getDecoder().decode(it))).getJSONArray("packages") }
            .lastOrNull { it.getJSONObject(0).has("isEligibleForIntro") }
        // Eligibility is merged in after loading, so the test polls for the injection that carries
        // it.
        TestPage.waitFor { injected() != null }
        val packages = injected()!!
        // The owned pro package is not eligible for an intro offer, while the unowned basic
        // package is.
        assertFalse(packages.getJSONObject(0).getBoolean("isEligibleForIntro"))
        assertTrue(packages.getJSONObject(1).getBoolean("isEligibleForIntro"))
    }
}
