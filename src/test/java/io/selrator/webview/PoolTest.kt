/*
 * Tests WebViewPoolManager, a singleton, through paywall_fetched events and its own calls.
 * fetched() emits the event the pool reacts to, and advance() moves the main looper clock so
 * delayed preloads run. Each test starts from releaseAll and an initialize with no placements, and
 * ends with releaseAll, because pool state outlives each test instance.
 */
package io.selrator.webview

import android.os.Looper
import io.selrator.TestPage
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The preload pool as the paywall_fetched event and the paywall screens drive it. */
@RunWith(RobolectricTestRunner::class)
class PoolTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pool = WebViewPoolManager

    private fun fetched(id: String, strategy: String?, delayMs: Int? = null) = SelraTorEventBus.emit(
        "paywall_fetched", mapOf("identifier" to id, "strategy" to strategy, "delayMs" to delayMs)
    )

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun start() {
        pool.releaseAll()
        pool.initialize(app, emptyList(), "key") {}
        TestPage.idle()
    }

    @After
    fun stop() = pool.releaseAll()

    @Test
    fun strategiesPreloadNowAfter100msAfterTheDelayOrNever() {
        fetched("now", "immediate")
        fetched("first", "onFirstPaywall")
        fetched("later", "delayed", 1000)
        fetched("never", "disabled")
        TestPage.idle()
        assertEquals(listOf("now"), pool.getStats()["preloadedIds"])
        assertEquals("file:///android_asset/paywall-renderer.html", shadowOf(pool.peekPreloaded("now")!!.webView).lastLoadedUrl)
        advance(100)
        assertEquals(listOf("now", "first"), pool.getStats()["preloadedIds"])
        advance(900)
        assertTrue(pool.isPreloaded("later"))
        advance(5000)
        assertFalse(pool.isPreloaded("never"))
    }

    @Test
    fun getWebViewHandsThePreloadedViewOverAndReleaseDestroys() {
        fetched("a", "immediate")
        fetched("b", "immediate")
        TestPage.idle()
        val a = pool.peekPreloaded("a")!!.webView
        val b = pool.peekPreloaded("b")!!.webView
        assertSame(a, pool.getWebView(app, "a"))
        assertFalse(pool.isPreloaded("a"))
        // Once "a" is handed over it leaves the pool, so a second request builds a new view. The
        // handed-over view is not destroyed, since the caller now holds it.
        assertNotSame(a, pool.getWebView(app, "a"))
        assertFalse(shadowOf(a).wasDestroyCalled())
        pool.release("b")
        assertTrue(shadowOf(b).wasDestroyCalled())
        fetched("c", "immediate")
        TestPage.idle()
        val c = pool.peekPreloaded("c")!!.webView
        pool.releaseAll()
        assertTrue(shadowOf(c).wasDestroyCalled())
        // releaseAll destroys every preloaded view and also clears initialization, so getStats
        // reports an empty, uninitialized pool.
        assertEquals(mapOf("isInitialized" to false, "preloadedCount" to 0, "preloadedIds" to emptyList<String>(), "oldestAge" to 0L), pool.getStats())
    }

    @Test
    fun placementsFromAnActivityPreloadOnTheAppAndARepeatedIdDestroysTheViewItReplaces() {
        pool.releaseAll()
        // The pool is initialized with an Activity, yet the preloaded view below uses the
        // application context. Both placements share the id "dup": IMMEDIATE loads at once and LOW
        // at 100 ms. The second load replaces the first view and destroys it.
        pool.initialize(TestPage.host(), listOf(
            SelraTor.PlacementConfig("start", "dup", SelraTor.PreloadPriority.IMMEDIATE),
            SelraTor.PlacementConfig("later", "dup", SelraTor.PreloadPriority.LOW)
        ), "key") {}
        TestPage.idle()
        val first = pool.peekPreloaded("dup")!!.webView
        assertSame(app, first.context)
        advance(100)
        assertNotSame(first, pool.peekPreloaded("dup")!!.webView)
        assertTrue(shadowOf(first).wasDestroyCalled())
    }

    @Test
    fun aSixthPaywallEvictsTheLeastRecentlyUsed() {
        fetched("p1", "immediate")
        fetched("p2", "immediate")
        TestPage.idle()
        val p2 = pool.peekPreloaded("p2")!!.webView
        // Querying p1 counts as a use, which leaves p2 least recently used. Adding p3 to p6 makes
        // six entries, so p2 is evicted and destroyed.
        pool.isPreloaded("p1")
        (3..6).forEach { fetched("p$it", "immediate") }
        TestPage.idle()
        assertEquals(listOf("p1", "p3", "p4", "p5", "p6"), pool.getStats()["preloadedIds"])
        assertTrue(shadowOf(p2).wasDestroyCalled())
    }
}
