/*
 * Robolectric tests for LiveDashboardView, with its weather and exchange-rate requests routed to
 * StandIn. Each test sets StandIn's answer, starts a view on the shared MainScope and runs the
 * main looper until the expected requests or cache keys appear, then stops the view. Drawing needs
 * no network: a view is laid out at a size and drawn onto a recording Canvas, which keeps only
 * texts, bitmaps and card alphas. The scope is cancelled after each test so that no polling
 * outlives it.
 */
package solutions.bitstech.bitsmenu.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import solutions.bitstech.bitsmenu.player.StandIn.json
import solutions.bitstech.bitsmenu.player.StandIn.runUntil

@RunWith(RobolectricTestRunner::class)
class LiveDashboardViewTest {
    /**
     * Given to every view as its cache, so tests can read what a poll stored and seed what a draw
     * will find.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dashboard-test", 0)
    private val scope = MainScope()
    private val weather = """{"current":{"temperature_2m":21.4,"apparent_temperature":20.2,"relative_humidity_2m":64,"weather_code":3},""" +
        """"daily":{"temperature_2m_max":[23.1],"temperature_2m_min":[14.8]}}"""
    private val rate = """{"date":"2026-12-14","rates":{"EUR":0.9213}}"""

    /** Records what a draw writes, which bitmaps it puts down and the alpha of each card. */
    private class Recorder : Canvas() {
        val texts = mutableListOf<String>()
        val bitmaps = mutableListOf<Bitmap>()
        val cardAlphas = mutableListOf<Int>()
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { cardAlphas += paint.alpha }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) { bitmaps += bitmap }
    }

    /**
     * Each view gets its own fresh client, so anything a new view draws without asking must come
     * from prefs.
     */
    private fun view(source: String) = LiveDashboardView(RuntimeEnvironment.getApplication(), source, OkHttpClient(), prefs)

    /**
     * layout gives the view its size, so 1920x1080 and 1080x1920 reach the landscape and portrait
     * designs.
     */
    private fun draw(view: LiveDashboardView, width: Int, height: Int) = Recorder().also { view.layout(0, 0, width, height); view.draw(it) }

    /**
     * Both outside hosts reach the same StandIn server, so answers are chosen by path; any other
     * path gets 404.
     */
    private fun answer(forecast: MockResponse, latest: MockResponse) = StandIn.reset { request ->
        when {
            request.path!!.startsWith("/v1/forecast") -> forecast
            request.path!!.startsWith("/v1/latest") -> latest
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Starts a view on `source` until `count` requests came in (each after the answers before it), and gives them. */
    private fun poll(source: String, count: Int): List<RecordedRequest> {
        val view = view(source)
        view.start(scope)
        // Each turn moves the looper clock on by 1 s, so poll delays pass quickly while requests
        // still arrive on real threads.
        assertTrue(runUntil(Duration.ofSeconds(1)) { StandIn.requests.size >= count })
        view.stop()
        return StandIn.requests.toList()
    }

    @After
    fun stop() = scope.cancel()

    @Test
    fun aStartedDashboardCachesWeatherAndRateThatANewViewDrawsWithoutAsking() {
        answer(json(weather), json(rate))
        val source = "dashboard://live?city=Lisbon&lat=38.72&lon=-9.14&unit=celsius&currency=eur"
        val started = view(source)
        started.start(scope)
        // Polling is done once both timestamps are stored. The rate key is built from base and
        // symbol, the weather key from the source's hashCode.
        assertTrue(runUntil { prefs.contains("dashboard_usd_EUR_at") && prefs.contains("dashboard_${source.hashCode()}_weather_at") })
        started.stop()
        val requests = StandIn.requests.toList()
        assertTrue(requests.any { it.getHeader("Host") == "api.open-meteo.com" && it.path!!.contains("latitude=38.72&longitude=-9.14") && it.path!!.contains("temperature_unit=celsius") })
        assertTrue(requests.any { it.getHeader("Host") == "api.frankfurter.dev" && it.path == "/v1/latest?base=USD&symbols=EUR" })
        // The rate answer is kept as its raw JSON text.
        assertEquals(0.9213, org.json.JSONObject(prefs.getString("dashboard_usd_EUR", null)!!).getJSONObject("rates").getDouble("EUR"), 0.0)

        StandIn.requests.clear()
        // A fresh view on the same source draws rounded values from the cache: 21.4 as 21°, and
        // 23.1 and 14.8 as 23° and 15°.
        val texts = draw(view(source), 1920, 1080).texts
        assertTrue(texts.containsAll(listOf("21°", "Cloudy", "H: 23°    L: 15°", "1 USD = 0.9213 EUR")))
        // An empty record proves the draw used prefs alone.
        assertTrue(StandIn.requests.isEmpty())
    }

    @Test
    fun unitAndCurrencyFallBackAndWeatherNeedsValidCoordinates() {
        answer(json(weather), json("""{"rates":{"BRL":5.4}}"""))
        // "kelvin" falls back to fahrenheit, and "usd", which is the base itself, falls back to
        // BRL.
        val requests = poll("dashboard://live?lat=10&lon=20&unit=kelvin&currency=usd", 2)
        assertTrue(requests.any { it.path!!.contains("temperature_unit=fahrenheit") })
        assertTrue(requests.any { it.path == "/v1/latest?base=USD&symbols=BRL" })
        // Latitude 91 is out of range, a missing lon and a non-numeric lat each drop the weather
        // request, and "e1r" is not accepted as a currency. Each source therefore sends only the
        // fallback rate request.
        for (source in listOf("dashboard://live?lat=91&lon=20&currency=e1r", "dashboard://live?lat=10", "dashboard://live?lat=x&lon=20")) {
            StandIn.requests.clear()
            // Each source starts from an empty cache.
            prefs.edit().clear().commit()
            assertEquals(listOf("/v1/latest?base=USD&symbols=BRL"), poll(source, 1).map { it.path })
        }
    }

    @Test
    fun anAnswerWithoutValuesOrAFailedOneLeavesTheCacheAsItWas() {
        val source = "dashboard://live?lat=10&lon=20&currency=eur"
        // The cache is seeded first, so any write by a bad answer would show up as a change.
        prefs.edit().putString("dashboard_${source.hashCode()}_weather", weather).putString("dashboard_usd_EUR", rate).commit()
        val cached = prefs.all.toMap()
        // The first pair lacks required values or gives a non-numeric rate. The second pair has
        // valid bodies behind error statuses, so these must be refused on the status alone.
        for ((forecast, latest) in listOf(json("""{"current":{"apparent_temperature":3}}""") to json("""{"rates":{"EUR":"none"}}"""),
                                          MockResponse().setResponseCode(500).setBody(weather) to MockResponse().setResponseCode(503).setBody(rate))) {
            answer(forecast, latest)
            // Five requests give both pollers more than one chance to write.
            poll(source, 5)
            assertEquals(cached, prefs.all)
        }
    }

    @Test
    fun eachLayoutDraws() {
        val place = "city=Lisbon&currency=eur"
        // The landscape and portrait designs space their headings differently, and these strings
        // pin that spacing down.
        assertTrue(draw(view("dashboard://live?$place"), 1920, 1080).texts.containsAll(listOf("A brighter day, live.", "WEATHER  ·  LISBON")))
        assertTrue(draw(view("dashboard://live?$place"), 1080, 1920).texts.containsAll(listOf("WEATHER · LISBON", "USD → EUR")))
        // The v2 scheme selects a different layout with its own headings.
        assertTrue(draw(view("bitsmenu-dashboard://v2?$place"), 1920, 1080).texts.containsAll(listOf("YOUR PLAYLIST", "WORLD CLOCK  ·  Rio de Janeiro")))
        // The cards are opaque, though the background circles before them are drawn translucent.
        for (source in listOf("dashboard://live?$place", "bitsmenu-dashboard://v2?$place")) {
            assertEquals(setOf(255), draw(view(source), 1920, 1080).cardAlphas.toSet())
        }

        // Every request now gets a 3000x2000 PNG, which serves as the brand logo named in the
        // content.
        StandIn.reset { MockResponse().setBody(Buffer().write(png(3000, 2000))) }
        val content = """{"template":"butcher","brandLogo":"https://backend.example/logo.png","menu":[{"name":"Picanha","price":"R$ 89,90","unit":"kg"}],""" +
            """"queueEnabled":true,"ticket":"042"}"""
        // The template content travels URL-encoded in the source's content parameter.
        val template = view("dashboard://live?$place&content=${Uri.encode(content)}")
        template.start(scope)
        assertTrue(runUntil { StandIn.requests.any { it.path == "/logo.png" } && draw(template, 1920, 1080).bitmaps.isNotEmpty() })
        val drawn = draw(template, 1920, 1080)
        // The logo is drawn at 1500x1000, half its decoded size in each direction.
        assertEquals(1500 to 1000, drawn.bitmaps.single().let { it.width to it.height })
        // The butcher template draws each menu row with its price and unit, and the current ticket
        // when queueEnabled is set.
        assertTrue(drawn.texts.containsAll(listOf("AÇOUGUE", "Picanha", "R$ 89,90", "/kg", "SENHA ATUAL", "042")))
    }

    @Test
    fun aRefusedBrandLogoGivesNull() {
        StandIn.reset { MockResponse().setResponseCode(404).setBody(Buffer().write(png(10, 10))) }
        // A non-2xx status gives null, even though the body is a valid image.
        assertNull(runBlocking { view("dashboard://live").loadBrandBitmap("https://backend.example/logo.png") })
    }

    /**
     * Encodes a blank RGB image of the given size with the JVM's ImageIO.
     */
    private fun png(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
}
