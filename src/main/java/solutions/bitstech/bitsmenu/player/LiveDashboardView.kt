/*
 * Draws a full-screen information board on one Android view: weather, a local and a world clock, a
 * USD exchange rate and, in template mode, a store menu and a service-queue panel, all configured
 * from the query parameters of a source URI. The constructor parses that URI once into immutable
 * settings and loads cached weather and exchange JSON from SharedPreferences. start launches a
 * coroutine loop that refetches stale data, writes it back to the preferences and invalidates the
 * view every second, and stop cancels that loop. onDraw scales a fixed 1920x1080 or 1080x1920
 * design space into the view and picks one of three layouts, whose regions can be moved or hidden
 * through per-orientation percentage boxes. All drawing helpers share one Paint, so each one sets
 * the paint state it relies on.
 */
package solutions.bitstech.bitsmenu.player

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * All configuration is read from source during construction, so a different dashboard needs a new
 * view. Only weather, exchange, their timestamps and brandLogo change afterwards; the loop started
 * by start writes them and onDraw reads them.
 */
class LiveDashboardView(context: Context, source: String, val http: OkHttpClient, private val prefs: SharedPreferences) : View(context) {
    /**
     * Values are percentages of the design canvas, not pixels: x and y place the top-left corner
     * and w and h give the size. When visible is false, withBox and withArea skip the region
     * entirely.
     */
    data class Box(
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val visible: Boolean = true
    )

    private val uri = Uri.parse(source)
    /**
     * A missing content parameter parses as "{}", and malformed JSON also yields an empty object,
     * so every later opt lookup falls back to its default.
     */
    private val content = runCatching { JSONObject(uri.getQueryParameter("content") ?: "{}") }.getOrElse { JSONObject() }
    /**
     * Only the exact template values butcher, bakery or specials enable template mode; any other
     * value, or none, keeps the default dashboard.
     */
    private val templateMode = listOf("butcher", "bakery", "specials").contains(content.optString("template", "none"))
    /**
     * The prefix is matched literally, including the question mark, so the same scheme without a
     * query string keeps the default layout.
     */
    private val cornerMode = source.startsWith("bitsmenu-dashboard://v2?")
    private val city = uri.getQueryParameter("city").orEmpty().take(70).ifBlank { "Local" }
    /**
     * Non-numeric or out-of-range coordinates become null. start fetches weather only when both
     * latitude and longitude are non-null, so without valid coordinates the weather card shows its
     * placeholder.
     */
    private val latitude = uri.getQueryParameter("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
    private val longitude = uri.getQueryParameter("lon")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
    /**
     * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown tz value
     * shows GMT times instead of failing.
     */
    private val zone = TimeZone.getTimeZone(uri.getQueryParameter("tz") ?: "UTC")
    private val clockCity = uri.getQueryParameter("clockCity").orEmpty().take(55).ifBlank { "Rio de Janeiro" }
    private val clockZone = TimeZone.getTimeZone(uri.getQueryParameter("clockTz") ?: "America/Sao_Paulo")
    /**
     * For example, "eur" becomes EUR, while "usd", "EURO" or a missing value fall back to BRL. USD
     * is refused because rates are always requested with USD as the base.
     */
    private val currency = uri.getQueryParameter("currency")?.uppercase(Locale.US)
        ?.takeIf { it.matches(Regex("[A-Z]{3}")) && it != "USD" } ?: "BRL"
    /**
     * Only the exact string celsius selects Celsius. The value goes verbatim into the forecast
     * request and also chooses the °C or °F label.
     */
    private val unit = if (uri.getQueryParameter("unit") == "celsius") "celsius" else "fahrenheit"
    /**
     * The weather cache key hashes the whole source string, so any change to the URI, even a
     * layout change, starts with an empty weather cache. exchangeKey depends only on the currency,
     * so views that share a currency share one cached rate.
     */
    private val weatherKey = "dashboard_" + source.hashCode()
    private val exchangeKey = "dashboard_usd_$currency"

    /**
     * If the stored string fails to parse, an empty object is used, and the drawing code treats
     * that as weather not yet loaded.
     */
    private var weather = runCatching { JSONObject(prefs.getString("${weatherKey}_weather", "{}")!!) }.getOrDefault(JSONObject())
    private var exchange = runCatching { JSONObject(prefs.getString(exchangeKey, "{}")!!) }.getOrDefault(JSONObject())
    /**
     * A timestamp of 0 means never fetched. The first loop tick then refreshes at once, and status
     * shows "Waiting for update".
     */
    private var weatherAt = prefs.getLong("${weatherKey}_weather_at", 0)
    private var exchangeAt = prefs.getLong("${exchangeKey}_at", 0)

    /**
     * This single Paint is mutated by every drawing helper: shader, style, alpha, size, typeface
     * and alignment all carry over between calls unless a helper resets them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var job: Job? = null
    private var brandLogo: Bitmap? = null
    /**
     * The launcher bitmap is decoded only on first access, which happens only in the non-template
     * header branches.
     */
    private val logo by lazy { BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher) }
    private val white = Color.WHITE
    private val ink = Color.rgb(25, 34, 73)
    private val pale = Color.rgb(211, 233, 249)

    // Reads a percentage box for `key` from the layout JSON, falling back on missing or invalid data.
    private fun readBox(layout: String?, key: String, fallback: Box): Box {
        // For example, the layout {"weather":{"x":10,"w":2}} read for key weather gives x=10 and
        // w=4 after clamping, with y, h and visible taken from fallback. A blank layout, invalid
        // JSON or an absent key returns fallback unchanged. x+w may exceed 100, which pushes the
        // region past the canvas edge.
        if (layout.isNullOrBlank()) return fallback
        return runCatching {
            val o = JSONObject(layout).optJSONObject(key) ?: return@runCatching fallback
            Box(
                o.optDouble("x", fallback.x.toDouble()).toFloat().coerceIn(0f, 100f),
                o.optDouble("y", fallback.y.toDouble()).toFloat().coerceIn(0f, 100f),
                o.optDouble("w", fallback.w.toDouble()).toFloat().coerceIn(4f, 100f),
                o.optDouble("h", fallback.h.toDouble()).toFloat().coerceIn(4f, 100f),
                o.optBoolean("visible", fallback.visible)
            )
        }.getOrDefault(fallback)
    }

    /**
     * layoutP is used in portrait and layoutL in landscape. Each is a JSON object keyed by region
     * name (weather, local, world, exchange, media, menu, queue).
     */
    private fun box(key: String, portrait: Boolean, fallback: Box) = readBox(
        uri.getQueryParameter(if (portrait) "layoutP" else "layoutL"), key, fallback)

    /**
     * Uses the same fallback boxes as the media cards drawn by drawCornerDesktop and the corner
     * branch of drawPortraitDesktop, so it reports the region those cards occupy unless a layout
     * overrides it.
     */
    fun mediaBox(portrait: Boolean) = box(
        "media",
        portrait,
        if (portrait) Box(51.1f, 50.0f, 45.6f, 48.0f) else Box(49.6f, 51.7f, 47.7f, 45.0f)
    )

    // Draws the design-space rect `source` scaled into the configured box of a baseW x baseH canvas.
    private fun withBox(
        c: Canvas,
        key: String,
        portrait: Boolean,
        baseW: Float,
        baseH: Float,
        fallback: Box,
        source: RectF,
        draw: () -> Unit
    ) {
        // A hidden box returns before any canvas save, so the draw lambda never runs and the
        // canvas state is untouched.
        val b = box(key, portrait, fallback)
        if (!b.visible) return
        // With the landscape weather fallback Box(3.5, 24.8, 55.1, 58.6) on 1920x1080, dest is
        // about (67.2, 267.8, 1125.1, 900.7), close to its source rect (68, 268, 1127, 901), so by
        // default the scale is near 1.
        val dest = RectF(
            baseW * b.x / 100f,
            baseH * b.y / 100f,
            baseW * (b.x + b.w) / 100f,
            baseH * (b.y + b.h) / 100f
        )
        // The transforms apply in reverse order to drawn points: shift by -source.left/top, scale,
        // then shift to dest. A point at source's top-left corner lands exactly on dest's top-left
        // corner.
        c.save()
        c.translate(dest.left, dest.top)
        c.scale(dest.width() / source.width(), dest.height() / source.height())
        c.translate(-source.left, -source.top)
        // The clip is given in source coordinates because the transforms are already in place, so
        // it cuts drawing to dest on screen.
        c.clipRect(source)
        draw()
        c.restore()
    }

    fun start(scope: CoroutineScope) {
        // Cancelling any previous job first means a second start call leaves only one loop
        // running.
        job?.cancel()
        job = scope.launch {
            val logoUrl = content.optString("brandLogo")
            // A brand logo is tried only in template mode and only for https URLs. runCatching
            // absorbs any failure, leaving brandLogo null, and the header then draws its title
            // without a logo.
            if (templateMode && logoUrl.startsWith("https://")) {
                runCatching {
                    brandLogo = loadBrandBitmap(logoUrl)
                }
            }
            while (isActive) {
                val now = System.currentTimeMillis()
                // Weather is refreshed after 15 minutes and the exchange rate after 30. Each
                // refresh is awaited inside the loop, so a slow request delays that tick. A failed
                // refresh leaves its timestamp unchanged, so it is tried again on the next tick,
                // about a second later.
                if (latitude != null && longitude != null && now - weatherAt >= 15L * 60_000) refreshWeather()
                if (now - exchangeAt >= 30L * 60_000) refreshExchange()
                // The clock text is formatted from the current time during onDraw, so this
                // one-second redraw is what keeps the displayed times current.
                invalidate()
                delay(1000)
            }
        }
    }

    fun stop() {
        // Cancelling does not clear the cached weather or exchange data, so a later start draws
        // the last values straight away.
        job?.cancel(); job = null
    }

    private suspend fun refreshWeather() {
        runCatching {
            // Asks for current readings and today's single daily high and low in the chosen unit.
            // timezone=auto lets the service pick the location's own zone for the daily values.
            val url = "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude" +
                    "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code" +
                    "&daily=temperature_2m_max,temperature_2m_min&forecast_days=1&temperature_unit=$unit&timezone=auto"
            val data = fetch(url)
            // If current.temperature_2m is missing, require throws and runCatching swallows it, so
            // an unusable response never replaces the cached weather or its timestamp.
            require(data.optJSONObject("current")?.has("temperature_2m") == true)
            weather = data; weatherAt = System.currentTimeMillis()
            // apply writes asynchronously. The in-memory fields are already updated, so drawing
            // does not wait for the disk write.
            prefs.edit().putString("${weatherKey}_weather", data.toString()).putLong("${weatherKey}_weather_at", weatherAt).apply()
        }
    }

    private suspend fun refreshExchange() {
        runCatching {
            val data = fetch("https://api.frankfurter.dev/v1/latest?base=USD&symbols=$currency")
            // The rate must exist and be finite; otherwise the cached exchange JSON and its
            // timestamp stay as they were.
            require(data.optJSONObject("rates")?.optDouble(currency, Double.NaN)?.isFinite() == true)
            exchange = data; exchangeAt = System.currentTimeMillis()
            prefs.edit().putString(exchangeKey, data.toString()).putLong("${exchangeKey}_at", exchangeAt).apply()
        }
    }

    /**
     * The blocking execute runs on the IO dispatcher. use closes the response even when an error
     * is thrown.
     */
    private suspend fun fetch(url: String): JSONObject = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            JSONObject(response.body?.string() ?: error("Empty response"))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The diagonal gradient spans the real view size, not the design space, so it also fills
        // any letterbox margins left by the scaling below.
        paint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            intArrayOf(Color.rgb(17, 34, 87), Color.rgb(53, 72, 163), Color.rgb(111, 76, 174)),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
        // In template mode a solid cream colour covers the whole gradient before any layout is
        // drawn.
        if (templateMode) canvas.drawColor(Color.rgb(244, 237, 223))
        // Portrait is chosen only when height is strictly greater than width; a square view uses
        // the landscape layouts.
        if (height > width) {
            // For a 1080x2400 view, s = min(1, 1.25) = 1 and the design is shifted down by (2400 -
            // 1920) / 2 = 240, leaving equal bands above and below.
            val s = min(width / 1080f, height / 1920f)
            canvas.save()
            canvas.translate((width - 1080 * s) / 2f, (height - 1920 * s) / 2f)
            canvas.scale(s, s)
            drawPortraitDesktop(canvas)
            // drawContent runs after the desktop cards, so template and queue panels paint over
            // any card they overlap.
            drawContent(canvas, true)
            canvas.restore()
            return
        }

        // For a 1920x1200 view, s = min(1, 1.11) = 1 and the design is centred with a 60-pixel
        // band at top and bottom.
        val s = min(width / 1920f, height / 1080f)
        canvas.save()
        canvas.translate((width - 1920 * s) / 2f, (height - 1080 * s) / 2f)
        canvas.scale(s, s)
        paint.color = Color.argb(20, 255, 255, 255)
        canvas.drawCircle(1800f, 70f, 320f, paint); canvas.drawCircle(120f, 1050f, 300f, paint)
        // The corner layout has its own card set and returns early, so none of the default
        // landscape cards below are drawn.
        if (cornerMode) {
            drawCornerDesktop(canvas)
            drawContent(canvas, false)
            canvas.restore()
            return
        }
        // The product header and date appear only outside template mode, where drawContent draws
        // the store header in that space instead.
        if (!templateMode) {
            card(canvas, 68f, 50f, 438f, 166f, Color.rgb(12, 28, 66), Color.rgb(33, 47, 105), 32f)
            paint.color = white; paint.alpha = 255; canvas.drawBitmap(logo, null, RectF(82f, 62f, 170f, 150f), paint)
            text(canvas, "bITsMenu", 179f, 112f, 45f, white, true)
            text(canvas, "ACTIVE DESKTOP", 184f, 141f, 17f, Color.rgb(116, 229, 244), true)
            text(canvas, "A brighter day, live.", 68f, 226f, 54f, white, true)
            text(canvas, date(zone), 1852f, 141f, 28f, pale, false, Paint.Align.RIGHT)
        }
        withBox(canvas, "weather", false, 1920f, 1080f, Box(3.5f, 24.8f, 55.1f, 58.6f), RectF(68f, 268f, 1127f, 901f)) {
            card(canvas, 68f, 268f, 1127f, 901f, Color.rgb(27, 180, 204), Color.rgb(36, 111, 216), 42f)
            text(canvas, "WEATHER  ·  ${city.uppercase(Locale.US).take(30)}", 116f, 344f, 28f, white, true)
            val c = weather.optJSONObject("current")
            // Without current.temperature_2m (not yet fetched, or no coordinates), the else branch
            // shows a sun-and-cloud icon and a dash in place of the temperature.
            if (c != null && c.has("temperature_2m")) {
                val code = c.optInt("weather_code", -1); weatherIcon(canvas, code, 870f, 465f)
                // %.0f rounds while the feels-like value below uses toInt, which truncates, so
                // 71.6 shows as 72° here but 71° there.
                text(canvas, String.format(Locale.US, "%.0f°", c.optDouble("temperature_2m")), 116f, 587f, 174f, white, true)
                text(canvas, description(code), 122f, 657f, 42f, white, true)
                val d = weather.optJSONObject("daily")
                val high = d?.optJSONArray("temperature_2m_max")?.optDouble(0, Double.NaN)
                val low = d?.optJSONArray("temperature_2m_min")?.optDouble(0, Double.NaN)
                // The high/low line appears only when both first daily values are present and
                // finite; otherwise that row stays empty.
                if (high != null && low != null && high.isFinite() && low.isFinite()) {
                    text(canvas, String.format(Locale.US, "H: %.0f°    L: %.0f°", high, low), 123f, 738f, 31f, white, false)
                }
                text(canvas, "Feels like ${c.optDouble("apparent_temperature").toInt()}°    ·    Humidity ${c.optInt("relative_humidity_2m")}%", 123f, 805f, 29f, white, false)
            } else {
                weatherIcon(canvas, 2, 870f, 465f); text(canvas, "—°", 116f, 587f, 174f, white, true)
                text(canvas, "Checking the weather", 122f, 657f, 42f, white, false)
            }
            text(canvas, "${if (unit == "fahrenheit") "°F" else "°C"}  ·  ${status(weatherAt)}", 123f, 865f, 23f, pale, false)
        }
        withBox(canvas, "local", false, 1920f, 1080f, Box(59.9f, 24.8f, 36.5f, 28.0f), RectF(1151f, 268f, 1852f, 570f)) {
            card(canvas, 1151f, 268f, 1852f, 570f, Color.rgb(255, 170, 86), Color.rgb(247, 108, 112), 42f)
            text(canvas, "LOCAL TIME", 1200f, 340f, 28f, ink, true); text(canvas, city.take(30), 1200f, 388f, 28f, ink, false)
            text(canvas, time(zone), 1200f, 506f, 110f, white, true)
        }
        withBox(canvas, "world", false, 1920f, 1080f, Box(59.9f, 55.0f, 36.5f, 28.4f), RectF(1151f, 594f, 1852f, 901f)) {
            card(canvas, 1151f, 594f, 1852f, 901f, Color.rgb(152, 112, 230), Color.rgb(231, 104, 172), 42f)
            text(canvas, "WORLD CLOCK", 1200f, 667f, 28f, white, true); text(canvas, clockCity.take(30), 1200f, 714f, 28f, white, false)
            text(canvas, time(clockZone), 1200f, 833f, 110f, white, true)
        }
        withBox(canvas, "exchange", false, 1920f, 1080f, Box(3.5f, 85.8f, 92.9f, 12.3f), RectF(68f, 927f, 1852f, 1060f)) {
            card(canvas, 68f, 927f, 1852f, 1060f, Color.rgb(245, 250, 255), Color.rgb(223, 235, 254), 35f)
            // rate stays NaN when the rates object or the currency entry is absent, and NaN
            // selects the unavailable wording on both text lines.
            val rate = exchange.optJSONObject("rates")?.optDouble(currency, Double.NaN) ?: Double.NaN
            text(canvas, "USD  →  $currency", 112f, 988f, 30f, Color.rgb(78, 62, 180), true)
            text(canvas, if (rate.isFinite()) String.format(Locale.US, "1 USD = %.4f %s", rate, currency) else "Exchange rate unavailable", 112f, 1036f, 37f, ink, true)
            text(canvas, if (rate.isFinite()) "Reference ${exchange.optString("date")}  ·  ${status(exchangeAt)}" else "Checking the exchange rate", 1807f, 1011f, 23f, Color.rgb(79, 92, 128), false, Paint.Align.RIGHT)
        }
        drawContent(canvas, false)
        canvas.restore()
    }

    /**
     * Draws in the same design coordinates as the current layout, with w and h matching the design
     * size for the orientation. It adds the template header and menu, plus the queue panel when it
     * is enabled.
     */
    private fun drawContent(c: Canvas, portrait: Boolean) {
        val w = if (portrait) 1080f else 1920f
        val h = if (portrait) 1920f else 1080f
        val burgundy = Color.rgb(155, 27, 35)
        val gold = Color.rgb(193, 154, 84)
        val brown = Color.rgb(36, 25, 21)

        if (templateMode) {
            val logoSize = if (portrait) 110f else 96f
            brandLogo?.let {
                paint.color = Color.WHITE
                c.drawBitmap(it, null, RectF(w * .03f, h * .025f, w * .03f + logoSize, h * .025f + logoSize), paint)
            }
            // In landscape with a logo, textLeft = 57.6 + 96 + 20 = 173.6, and the title's maximum
            // width shrinks by the same 116 pixels, from 1804.8 to 1688.8, so it still ends at 97%
            // of the width.
            val textLeft = w * .03f + if (brandLogo != null) logoSize + 20f else 0f
            fitText(c, content.optString("title", "Empório Modelo").take(70), textLeft, h * .067f, w * .94f - (textLeft - w * .03f), if (portrait) 48f else 58f, burgundy, true)
            fitText(c, "Empório Modelo, seu amigo de todas as horas!", w * .03f, h * .105f, w * .94f, if (portrait) 30f else 32f, brown, false)
            paint.color = gold; c.drawRect(w * .03f, h * .12f, w * .97f, h * .12f + 4f, paint)
        }

        // withArea hands this lambda the destination rect in design coordinates, so every size
        // below is a fraction of that area rather than a fixed pixel value.
        if (templateMode) withArea(portrait, w, h, c, "menu", Box(3f, 19f, 94f, 77f)) { area ->
            val padding = area.width() * .04f
            val headerHeight = area.height() * .13f
            val footerHeight = area.height() * .07f
            // Any template value other than butcher or bakery, which in template mode means
            // specials, gets the daily-offers label.
            val label = when (content.optString("template")) { "butcher" -> "AÇOUGUE"; "bakery" -> "PADARIA"; else -> "OFERTAS DO DIA" }
            paint.color = if (content.optString("template") == "bakery") Color.rgb(113, 69, 31) else if (content.optString("template") == "specials") brown else burgundy
            c.drawRect(area.left, area.top, area.right, area.top + headerHeight, paint)
            fitText(c, label, area.left + padding, area.top + headerHeight * .72f, area.width() - padding * 2, headerHeight * .53f, white, true)
            // At most eight items are drawn; extra entries in the menu array are ignored.
            val items = content.optJSONArray("menu"); val count = minOf(8, items?.length() ?: 0)
            val rowTop = area.top + headerHeight
            // With the landscape fallback area (height 831.6), the header is 108.1, the footer
            // 58.2, and four items get rows of 166.32 each. maxOf(1, count) keeps the divisor
            // non-zero when the menu is empty.
            val rowHeight = (area.height() - headerHeight - footerHeight) / maxOf(1, count)
            for (index in 0 until count) {
                // A non-object entry is skipped, but its index still reserves an empty row, so the
                // following items keep their positions.
                val item = items!!.optJSONObject(index) ?: continue
                val top = rowTop + index * rowHeight; val baseline = top + rowHeight * .6f
                fitText(c, item.optString("name").take(60), area.left + padding, baseline, area.width() * .53f, minOf(rowHeight * .38f, area.width() * .05f), brown, true)
                val price = item.optString("price").ifBlank { "—" }.take(20)
                paint.textSize = minOf(rowHeight * .44f, area.width() * .065f)
                paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                val maxPriceWidth = area.width() * .33f
                // The price starts at whichever is smaller, 44% of the row or 6.5% of the area
                // width, and is scaled down proportionally if it would exceed a third of the
                // width.
                if (paint.measureText(price) > maxPriceWidth) paint.textSize *= maxPriceWidth / paint.measureText(price)
                text(c, price, area.right - padding, baseline, paint.textSize, burgundy, true, Paint.Align.RIGHT)
                text(c, "/"+item.optString("unit").take(12), area.right-padding, top+rowHeight*.84f, minOf(rowHeight*.18f,24f), brown,false,Paint.Align.RIGHT)
                paint.color=gold; c.drawRect(area.left+padding, top+rowHeight-2f, area.right-padding, top+rowHeight, paint)
            }
            paint.color=brown; c.drawRect(area.left,area.bottom-footerHeight,area.right,area.bottom,paint)
            fitText(c,"Qualidade e carinho em cada escolha.",area.left+padding,area.bottom-footerHeight*.3f,area.width()-padding*2,footerHeight*.45f,gold,false)
        }

        // Drawn in both template and default modes whenever queueEnabled is true. It sits on top
        // of whatever already occupies its box.
        if (content.optBoolean("queueEnabled", false)) withArea(portrait, w, h, c, "queue", Box(60f, 58f, 37f, 38f)) { area ->
            val padding = area.width() * .05f
            fitText(c, content.optString("queueTitle", "Fila de atendimento").take(70), area.left + padding, area.top + area.height() * .13f, area.width() - padding * 2, area.height() * .09f, brown, true)
            text(c, "SENHA ATUAL", area.centerX(), area.top + area.height() * .24f, area.height() * .055f, brown, false, Paint.Align.CENTER)
            val ticket = content.optString("ticket", "001").take(12)
            paint.textSize = area.height() * .29f; paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            // The ticket starts at 29% of the area height and is shrunk proportionally so it never
            // exceeds the padded area width.
            if (paint.measureText(ticket) > area.width() - padding * 2) paint.textSize *= (area.width() - padding * 2) / paint.measureText(ticket)
            text(c, ticket, area.centerX(), area.top + area.height() * .56f, paint.textSize, burgundy, true, Paint.Align.CENTER)
            fitText(c, content.optString("counter", "Açougue").take(40), area.left + padding, area.top + area.height() * .70f, area.width() - padding * 2, area.height() * .09f, brown, true)
            // Up to three history lines are drawn, starting at 80% of the area height and stepping
            // down 6% each.
            val history = content.optJSONArray("history"); val historyCount = minOf(3, history?.length() ?: 0)
            for (index in 0 until historyCount) {
                val item = history!!.optJSONObject(index) ?: continue
                fitText(c, "${item.optString("ticket")} · ${item.optString("counter")}", area.left + padding, area.top + area.height() * (.80f + index * .06f), area.width() - padding * 2, area.height() * .045f, brown, false)
            }
        }
    }

    /**
     * Unlike withBox, no scaling is applied. The region is clipped and given a cream rounded
     * background, and its rect is passed to draw, so content reflows to the box's real size.
     */
    private fun withArea(portrait: Boolean, w: Float, h: Float, c: Canvas, key: String, fallback: Box, draw: (RectF) -> Unit) {
        val b = box(key, portrait, fallback)
        if (!b.visible) return
        val dest = RectF(w * b.x / 100f, h * b.y / 100f, w * (b.x + b.w) / 100f, h * (b.y + b.h) / 100f)
        // The clip keeps oversized text inside the area, and restore removes it before the next
        // region is drawn.
        c.save(); c.clipRect(dest)
        paint.color = Color.rgb(255, 250, 240); c.drawRoundRect(dest, 20f, 20f, paint)
        draw(dest); c.restore()
    }

    /**
     * Landscape layout for the corner-mode URI prefix. Weather and local time sit in the top row,
     * world clock and exchange stack on the left, and a media card fills the lower right.
     */
    private fun drawCornerDesktop(canvas: Canvas) {
        if (!templateMode) {
            card(canvas, 52f, 38f, 446f, 160f, Color.rgb(12, 28, 66), Color.rgb(33, 47, 105), 30f)
            paint.color = white; paint.alpha = 255; canvas.drawBitmap(logo, null, RectF(67f, 49f, 155f, 145f), paint)
            text(canvas, "bITsMenu", 165f, 105f, 43f, white, true); text(canvas, "ACTIVE DESKTOP", 168f, 137f, 17f, Color.rgb(116, 229, 244), true)
            text(canvas, date(zone), 535f, 113f, 27f, pale, false, Paint.Align.LEFT)
        }
        withBox(canvas, "weather", false, 1920f, 1080f, Box(2.7f, 17.2f, 53.5f, 31.5f), RectF(52f, 186f, 1080f, 526f)) {
            card(canvas, 52f, 186f, 1080f, 526f, Color.rgb(27, 180, 204), Color.rgb(36, 111, 216), 36f)
            text(canvas, "WEATHER  ·  ${city.uppercase(Locale.US).take(27)}", 89f, 243f, 27f, white, true)
            // A code of -1 when no current data exists makes weatherIcon draw both the sun and the
            // cloud.
            val c = weather.optJSONObject("current"); val code = c?.optInt("weather_code", -1) ?: -1
            text(canvas, if (c?.has("temperature_2m") == true) String.format(Locale.US,"%.0f°", c.optDouble("temperature_2m")) else "—°", 88f, 394f, 124f, white, true)
            // The description appears as soon as current exists, even without a temperature, while
            // the temperature falls back to a dash.
            text(canvas, if (c == null) "Checking the weather" else description(code), 92f, 447f, 31f, white, true)
            if (c != null) {
                val d = weather.optJSONObject("daily"); val hi=d?.optJSONArray("temperature_2m_max")?.optDouble(0,Double.NaN)?:Double.NaN; val lo=d?.optJSONArray("temperature_2m_min")?.optDouble(0,Double.NaN)?:Double.NaN
                text(canvas, "Feels ${c.optDouble("apparent_temperature").toInt()}°   ·   Humidity ${c.optInt("relative_humidity_2m")}%", 93f, 481f, 22f, white, false)
                if (hi.isFinite() && lo.isFinite()) text(canvas, "H: ${hi.toInt()}°   L: ${lo.toInt()}°   ·   ${if (unit == "fahrenheit") "°F" else "°C"}", 93f, 511f, 21f, pale, false)
            }
            // The icon is drawn after the text, so it paints over any long city name or
            // description it reaches.
            weatherIcon(canvas, code, 851f, 279f)
        }
        withBox(canvas, "local", false, 1920f, 1080f, Box(57.8f, 17.2f, 39.5f, 31.5f), RectF(1110f, 186f, 1868f, 526f)) {
            card(canvas, 1110f, 186f, 1868f, 526f, Color.rgb(255, 170, 86), Color.rgb(247, 108, 112), 36f)
            text(canvas, "LOCAL TIME", 1151f, 248f, 27f, ink, true); text(canvas, city.take(30), 1151f, 306f, 29f, ink, false)
            text(canvas, time(zone), 1151f, 455f, 105f, white, true)
        }
        withBox(canvas, "world", false, 1920f, 1080f, Box(2.7f, 51.7f, 45.5f, 21.4f), RectF(52f, 558f, 926f, 789f)) {
            card(canvas, 52f, 558f, 926f, 789f, Color.rgb(152, 112, 230), Color.rgb(231, 104, 172), 36f)
            text(canvas, "WORLD CLOCK  ·  ${clockCity.take(24)}", 92f, 618f, 27f, white, true); text(canvas, time(clockZone), 92f, 737f, 91f, white, true)
        }
        withBox(canvas, "exchange", false, 1920f, 1080f, Box(2.7f, 75.5f, 45.5f, 21.0f), RectF(52f, 815f, 926f, 1042f)) {
            card(canvas, 52f, 815f, 926f, 1042f, Color.rgb(245, 250, 255), Color.rgb(223, 235, 254), 36f)
            val r = exchange.optJSONObject("rates")?.optDouble(currency, Double.NaN) ?: Double.NaN
            text(canvas, "USD  →  $currency", 92f, 875f, 27f, Color.rgb(78, 62, 180), true)
            text(canvas, if (r.isFinite()) String.format(Locale.US,"1 USD = %.4f %s", r, currency) else "Checking the exchange rate", 92f, 947f, 39f, ink, true)
            text(canvas, "${status(exchangeAt)}  ·  Weather ${status(weatherAt)}", 92f, 1010f, 21f, Color.rgb(79, 92, 128), false)
        }
        // This card is only a dark backdrop with a heading; its region is the same one mediaBox
        // reports for landscape.
        withBox(canvas, "media", false, 1920f, 1080f, Box(49.6f, 51.7f, 47.7f, 45.0f), RectF(952f, 558f, 1868f, 1042f)) {
            card(canvas, 952f, 558f, 1868f, 1042f, Color.rgb(16, 30, 74), Color.rgb(40, 57, 121), 35f)
            text(canvas, "YOUR PLAYLIST", 992f, 610f, 22f, pale, true)
        }
    }

    private fun drawPortraitDesktop(c: Canvas) {
        if (!templateMode) {
            card(c, 36f, 36f, 500f, 174f, Color.rgb(12, 28, 66), Color.rgb(33, 47, 105), 30f)
            paint.color = white; paint.alpha = 255; c.drawBitmap(logo, null, RectF(52f, 52f, 152f, 152f), paint)
            text(c, "bITsMenu", 170f, 108f, 48f, white, true); text(c, "ACTIVE DESKTOP", 173f, 145f, 20f, Color.rgb(116, 229, 244), true)
            fitText(c, date(zone), 36f, 216f, 1008f, 28f, pale, false)
        }
        // In corner mode the weather card is shorter, freeing room for the compact local-time
        // strip below it.
        val weatherBottom = if (cornerMode) 748f else 1012f
        withBox(c, "weather", true, 1080f, 1920f, if (cornerMode) Box(3.3f, 13.1f, 93.4f, 25.8f) else Box(3.3f, 13.1f, 93.4f, 39.6f), RectF(36f, 252f, 1044f, weatherBottom)) {
            card(c, 36f, 252f, 1044f, weatherBottom, Color.rgb(27, 180, 204), Color.rgb(36, 111, 216), 38f)
            fitText(c, "WEATHER · ${city.uppercase(Locale.US)}", 76f, 314f, 928f, 29f, white, true)
            val cur = weather.optJSONObject("current"); val hasWeather = cur?.has("temperature_2m") == true; val code = cur?.optInt("weather_code", -1) ?: -1
            val tempTop = if (cornerMode) 492f else 602f
            text(c, if (hasWeather) String.format(Locale.US, "%.0f°", cur!!.optDouble("temperature_2m")) else "—°", 76f, tempTop, if (cornerMode) 144f else 190f, white, true)
            weatherIcon(c, code, 805f, if (cornerMode) 405f else 479f)
            fitText(c, if (hasWeather) description(code) else "Checking the weather", 80f, tempTop + 66f, 916f, 42f, white, true)
            if (hasWeather) {
                val daily=weather.optJSONObject("daily"); val high=daily?.optJSONArray("temperature_2m_max")?.optDouble(0,Double.NaN)?:Double.NaN; val low=daily?.optJSONArray("temperature_2m_min")?.optDouble(0,Double.NaN)?:Double.NaN
                if (high.isFinite() && low.isFinite()) text(c, String.format(Locale.US,"H: %.0f°   L: %.0f°", high, low), 80f, tempTop + 124f, 32f, white, false)
                fitText(c, "Feels like ${cur!!.optDouble("apparent_temperature").toInt()}° · Humidity ${cur.optInt("relative_humidity_2m")}%", 80f, tempTop + 176f, 916f, 29f, white, false)
            }
            fitText(c, "${if (unit == "fahrenheit") "°F" else "°C"} · ${status(weatherAt)}", 80f, weatherBottom - 26f, 916f, 24f, pale, false)
        }
        if (cornerMode) {
            // Corner portrait uses a full-width one-line local clock, then a narrow left column
            // for world clock and exchange beside a media card on the right.
            withBox(c,"local",true,1080f,1920f,Box(3.3f,40.6f,93.4f,7.7f),RectF(36f,780f,1044f,928f)) {
                portraitClock(c,"LOCAL TIME",city,zone,36f,780f,1044f,928f,false,true)
            }
            withBox(c,"world",true,1080f,1920f,Box(3.3f,50f,44.4f,20.3f),RectF(36f,960f,516f,1350f)) {
                portraitClock(c,"WORLD CLOCK",clockCity,clockZone,36f,960f,516f,1350f,true,false)
            }
            withBox(c,"exchange",true,1080f,1920f,Box(3.3f,72f,44.4f,26f),RectF(36f,1382f,516f,1880f)) {
                portraitExchange(c,36f,1382f,516f,1880f,true)
            }
            withBox(c,"media",true,1080f,1920f,Box(51.1f,50f,45.6f,48f),RectF(552f,960f,1044f,1880f)) {
                card(c,552f,960f,1044f,1880f,Color.rgb(16,30,74),Color.rgb(40,57,121),35f)
            }
            return
        }
        // The default portrait layout stacks full-width local clock, world clock and exchange
        // cards under the tall weather card.
        withBox(c, "local", true, 1080f, 1920f, Box(3.3f, 54.4f, 93.4f, 14.8f), RectF(36f, 1044f, 1044f, 1328f)) {
            portraitClock(c, "LOCAL TIME", city, zone, 36f, 1044f, 1044f, 1328f, false, false)
        }
        withBox(c, "world", true, 1080f, 1920f, Box(3.3f, 70.8f, 93.4f, 14.8f), RectF(36f, 1360f, 1044f, 1644f)) {
            portraitClock(c, "WORLD CLOCK", clockCity, clockZone, 36f, 1360f, 1044f, 1644f, true, false)
        }
        withBox(c, "exchange", true, 1080f, 1920f, Box(3.3f, 87.3f, 93.4f, 10.6f), RectF(36f, 1676f, 1044f, 1880f)) {
            portraitExchange(c, 36f, 1676f, 1044f, 1880f, false)
        }
    }

    /**
     * world selects the purple card with white text instead of the orange card with dark text.
     * compact puts the time on the same line as the place name.
     */
    private fun portraitClock(c: Canvas, label: String, place: String, tz: TimeZone, l:Float,t:Float,r:Float,b:Float,world:Boolean,compact:Boolean) {
        card(c, l,t,r,b, if(world)Color.rgb(152,112,230) else Color.rgb(255,170,86), if(world)Color.rgb(231,104,172)else Color.rgb(247,108,112), 34f)
        // Cards under 600 design pixels wide, such as the 480-wide corner world clock, get a lower
        // baseline and a 78-pixel time instead of 116.
        val color = if(world)white else ink; val narrow=r-l<600f
        fitText(c,label,l+32f,t+48f,r-l-64f,27f,color,true)
        fitText(c,place,l+32f,t+92f,if(compact)420f else r-l-64f,30f,color,false)
        // For the corner local strip (l = 36, r = 1044), the time starts at x = 526 and may be 482
        // pixels wide, beside a place name capped at 420.
        if(compact) fitText(c,time(tz),l+490f,t+101f,r-l-526f,72f,white,true)
        else fitText(c,time(tz),l+32f,t+(if(narrow)248f else 224f),r-l-64f,if(narrow)78f else 116f,white,true)
    }
    /**
     * narrow splits the rate across four lines for the 480-wide corner column; otherwise the rate
     * and its reference share two full-width lines.
     */
    private fun portraitExchange(c:Canvas,l:Float,t:Float,r:Float,b:Float,narrow:Boolean) {
        card(c,l,t,r,b,Color.rgb(245,250,255),Color.rgb(223,235,254),34f); val rate=exchange.optJSONObject("rates")?.optDouble(currency,Double.NaN)?:Double.NaN
        text(c,"USD → $currency",l+32f,t+52f,28f,Color.rgb(78,62,180),true)
        if(narrow) {
            text(c,"1 USD =",l+32f,t+132f,36f,ink,true)
            fitText(c,if(rate.isFinite()) String.format(Locale.US,"%.4f %s",rate,currency) else "Unavailable",l+32f,t+198f,r-l-64f,46f,ink,true)
            fitText(c,"Reference ${exchange.optString("date","—")}",l+32f,t+288f,r-l-64f,23f,Color.rgb(79,92,128),false)
            fitText(c,status(exchangeAt),l+32f,t+340f,r-l-64f,23f,Color.rgb(79,92,128),false)
        } else {
            fitText(c,if(rate.isFinite()) String.format(Locale.US,"1 USD = %.4f %s",rate,currency) else "Exchange rate unavailable",l+32f,t+112f,r-l-64f,43f,ink,true)
            fitText(c,"Reference ${exchange.optString("date","—")} · ${status(exchangeAt)}",l+32f,t+165f,r-l-64f,23f,Color.rgb(79,92,128),false)
        }
    }
    /**
     * The text is measured with the same typeface and size it will be drawn with, so the scaled
     * width matches what appears on screen.
     */
    private fun fitText(c:Canvas,value:String,x:Float,y:Float,maxWidth:Float,size:Float,color:Int,bold:Boolean=false) {
        paint.typeface=Typeface.create("sans-serif",if(bold)Typeface.BOLD else Typeface.NORMAL); paint.textSize=size
        // For example, a 30-pixel string measuring 600 in a 400-pixel slot is drawn at 30 × 400 /
        // 600 = 20 pixels. Text that already fits keeps its size.
        val width=paint.measureText(value); text(c,value,x,y,if(width>maxWidth)size*maxWidth/width else size,color,bold)
    }
    /**
     * Builds the icon from separate layers chosen by the numeric weather_code. Code 0 gives only a
     * sun, 2 a sun behind a cloud, 3 only a cloud, 61 a cloud with rain strokes and 73 a cloud
     * with snow dots.
     */
    private fun weatherIcon(c: Canvas, code: Int, x: Float, y: Float) {
        val sun = Color.rgb(255, 214, 87)
        // Eight rays 45 degrees apart run from radius 89 to 119 around a filled sun of radius 68.
        if (code <= 2 || code == -1) {
            paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND; paint.strokeWidth = 11f; paint.color = sun
            repeat(8) { index ->
                val angle = index * Math.PI / 4
                c.drawLine(
                    x + (89 * cos(angle)).toFloat(), y + (89 * sin(angle)).toFloat(),
                    x + (119 * cos(angle)).toFloat(), y + (119 * sin(angle)).toFloat(), paint
                )
            }
            paint.style = Paint.Style.FILL; c.drawCircle(x, y, 68f, paint)
        }
        // Any code outside 0 and 1 gets the cloud, so -1 and 2 show the cloud over the sun.
        if (code !in 0..1) {
            paint.color = Color.WHITE
            c.drawCircle(x - 61f, y + 68f, 52f, paint); c.drawCircle(x + 10f, y + 40f, 70f, paint)
            c.drawCircle(x + 85f, y + 70f, 48f, paint); c.drawRoundRect(RectF(x - 108f, y + 67f, x + 130f, y + 119f), 27f, 27f, paint)
        }
        // The snow ranges 71–77 and 85–86 lie inside 51–99, so they are excluded here and fall
        // through to the dot branch.
        if (code in 51..99 && code !in 71..77 && code !in 85..86) {
            paint.color = Color.rgb(173, 240, 255); paint.strokeWidth = 13f; paint.strokeCap = Paint.Cap.ROUND
            listOf(-65f, 0f, 65f).forEach { dx -> c.drawLine(x + dx + 12f, y + 143f, x + dx - 5f, y + 173f, paint) }
        } else if (code in 71..77 || code in 85..86) {
            paint.color = Color.WHITE; paint.strokeWidth = 8f
            listOf(-50f, 15f, 75f).forEach { dx -> c.drawCircle(x + dx, y + 151f, 7f, paint) }
        }
        // Fill style is restored because the sun rays leave the shared paint in stroke mode.
        paint.style = Paint.Style.FILL
    }
    /**
     * A new formatter is created on each call, with the US locale giving a 12-hour time such as
     * "3:07 PM" in the given zone.
     */
    private fun time(tz: TimeZone) = SimpleDateFormat("h:mm a", Locale.US).apply { timeZone = tz }.format(Date())
    private fun date(tz: TimeZone) = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).apply { timeZone = tz }.format(Date())
    /**
     * A zero timestamp means nothing has been fetched yet, as opposed to a stale value.
     */
    private fun status(at: Long): String {
        if (at == 0L) return "Waiting for update"
        // Minutes are floored and negative gaps are clamped to 0. A 5.9-minute-old value shows
        // "Updated 5 min ago", and anything under two minutes shows "just now".
        val m = ((System.currentTimeMillis() - at).coerceAtLeast(0) / 60_000)
        return if (m < 2) "Updated just now" else "Updated $m min ago"
    }
    /**
     * Unlisted codes, including the -1 used when the code is missing, give a generic label.
     */
    private fun description(code: Int) = when (code) { 0 -> "Sunny"; 1, 2 -> "Partly cloudy"; 3 -> "Cloudy"; 45, 48 -> "Foggy"; in 51..57 -> "Drizzle"; in 61..67 -> "Rainy"; in 71..77 -> "Snowy"; in 80..82 -> "Showers"; in 85..86 -> "Snow showers"; in 95..99 -> "Thunderstorms"; else -> "Current conditions" }
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) {
        // Style, shader and colour are reset each time because earlier cards and icons leave a
        // gradient shader or stroke style on the shared paint. Alignment is put back to LEFT after
        // drawing.
        paint.style = Paint.Style.FILL; paint.shader = null; paint.color = color; paint.textSize = size; paint.textAlign = align
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL); c.drawText(s, x, y, paint); paint.textAlign = Paint.Align.LEFT
    }
    private fun card(c: Canvas, l: Float, t: Float, r: Float, b: Float, first: Int, last: Int, radius: Float) {
        // The gradient runs diagonally from the top-left to the bottom-right corner, opaque whatever
        // alpha the paint last held, and is cleared after drawing so it does not tint later shapes.
        paint.style = Paint.Style.FILL; paint.alpha = 255; paint.shader = LinearGradient(l, t, r, b, first, last, Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(l, t, r, b), radius, radius, paint); paint.shader = null
    }
}
