/*
 * Runs the player's two loops on the main thread. Every 10 seconds one loop registers the device's
 * uid with the backend, keeps any returned token and playlist in preferences, and downloads
 * missing media into the cache. It then lets activateOrShowCached choose between the activation
 * code and the cached playlist. The other loop waits until a token is kept, then copies the window
 * into a bitmap every 5 minutes and posts it as a PNG. View changes stay on the main thread, while
 * network and file work move to the IO dispatcher inside call and download. Cancelling the scope
 * in onDestroy ends both loops and any suspended playback or capture.
 */
package solutions.bitstech.bitsmenu.player

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Where the backend keeps a media file of this device's playlist. */
fun mediaUrl(uid: String, file: String) = "${BuildConfig.SUPABASE_URL}/storage/v1/object/authenticated/media/$uid/$file"

/**
 * Registers the device with the backend, shows its activation code until it is claimed, then
 * keeps the playlist and its media in the cache and plays them, posting a screen capture every
 * 5 minutes.
 */
class MainActivity : Activity() {
    /**
     * The only full-screen slot: mount swaps its single child, and capture sizes its bitmap from
     * it.
     */
    lateinit var root: FrameLayout
    lateinit var prefs: SharedPreferences
    /**
     * Created once and then kept in prefs, so the device keeps the same identity across restarts.
     * It names the register body, the media folder and the screenshot query.
     */
    lateinit var uid: String
    val http = OkHttpClient()
    val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences(BuildConfig.APPLICATION_ID, MODE_PRIVATE)
        // apply writes to disk in the background, but the new value is in memory at once, so later
        // reads in this process already see it.
        uid = prefs.getString("uid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }
        root = FrameLayout(this)
        setContentView(root)
        scope.launch {
            while (isActive) {
                // Without network the answer is empty: a kept token still plays the cached
                // playlist, and without one the missing activation_code fails until the next turn.
                runCatching {
                    val answer = runCatching { JSONObject(String(call("${BuildConfig.SUPABASE_URL}/functions/v1/device-register",
                        JSONObject().put("uid", uid).toString().toRequestBody("application/json".toMediaType())))) }.getOrElse { JSONObject() }
                    if (answer.has("token")) {
                        // The whole answer is kept as the playlist, so showCached can read its
                        // slides and permanent keys even when the backend is down.
                        prefs.edit().putString("token", answer.getString("token")).putString("playlist", answer.toString()).apply()
                        // A failed download throws to the outer runCatching, so nothing is shown
                        // on this turn and the next turn tries again.
                        download(answer)
                    }
                    activateOrShowCached(prefs.getString("token", null), answer)
                }
                // The wait starts only after a turn ends, so turns never overlap.
                delay(10_000)
            }
        }
        scope.launch {
            while (isActive) {
                // The first capture comes 5 minutes after start, and no capture is taken while no
                // token is kept. A failed capture or upload is dropped until the next turn.
                delay(5 * 60_000L)
                if (prefs.contains("token")) runCatching { upload(capture()) }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling ends both loops and any suspended playVideo or capture; playVideo's
        // cancellation handler releases its player.
        scope.cancel()
        super.onDestroy()
    }

    fun mount(view: View) {
        // Removing the old view first keeps root at exactly one child, which the tests read at
        // index 0.
        root.removeAllViews()
        root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun activation(code: String) {
        mount(TextView(this).apply {
            text = code
            textSize = 120f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
        })
    }

    suspend fun showCached() {
        // With no kept playlist, the empty object gives no slides and no permanent slide.
        val playlist = JSONObject(prefs.getString("playlist", null) ?: "{}")
        showCachedSlides(scope, playlist.optJSONObject("permanent")?.let(::Slide), slides(playlist))
    }

    /**
     * Suspends until finishPlayback resumes it. From the moment the surface arrives until the
     * video ends, the TextureView's listener drives the player.
     */
    suspend fun playVideo(file: File) = suspendCancellableCoroutine { continuation ->
        val player = MediaPlayer()
        // If the coroutine is cancelled before playback ends, the player is released here instead.
        continuation.invokeOnCancellation { player.release() }
        mount(TextureView(this).apply {
            surfaceTextureListener = PlayVideoSurfaceListener(player, file, this@MainActivity, continuation)
        })
    }

    fun finishPlayback(player: MediaPlayer, surface: Surface?, continuation: CancellableContinuation<Unit>) {
        player.release()
        surface?.release()
        // The isActive check stops a second end, such as an error and then a completion, or an end
        // after cancellation, from resuming twice, which would throw.
        if (continuation.isActive) continuation.resume(Unit)
    }

    private fun slides(playlist: JSONObject): List<Slide> {
        val slides = playlist.optJSONArray("slides") ?: return emptyList()
        // An entry without "file" makes Slide's constructor throw a JSONException, which the
        // caller's runCatching turns into a skipped turn.
        return List(slides.length()) { Slide(slides.getJSONObject(it)) }
    }

    private suspend fun download(answer: JSONObject) {
        val dir = File(cacheDir, "playlist").apply { mkdirs() }
        // The permanent slide's media is fetched as well. A file is fetched only once while it
        // stays in the cache under its name.
        for (slide in slides(answer) + listOfNotNull(answer.optJSONObject("permanent")?.let(::Slide))) {
            val file = File(dir, slide.file)
            // For a dashboard slide, file holds a source URI rather than a media name, so nothing
            // is fetched; SharedDashboardView loads its overlay itself.
            if (slide.dashboard || file.exists()) continue
            val bytes = call(mediaUrl(uid, slide.file))
            withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        }
    }

    /**
     * PixelCopy copies the window asynchronously. The listener runs on the main looper and resumes
     * the coroutine with the filled bitmap.
     */
    private suspend fun capture(): Bitmap = suspendCancellableCoroutine { continuation ->
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap,
            ExternalSyntheticApiModelOutline0.asOnPixelCopyFinishedListener(CaptureWindowListener(continuation, this, bitmap))!!,
            Handler(mainLooper))
    }

    private suspend fun upload(bitmap: Bitmap) {
        // PNG is lossless, so the quality argument of 100 has no effect.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        call("${BuildConfig.SCREENSHOT_URL}?uid=$uid", png.toRequestBody("image/png".toMediaType()))
    }

    /** Sends one request to the backend, a POST when `body` is given; a non-2xx answer throws. */
    private suspend fun call(url: String, body: RequestBody? = null): ByteArray = withContext(Dispatchers.IO) {
        // Before activation no token exists, so the register POST carries the publishable key as
        // bearer. Once a token is kept, every call, including media and screenshots, carries it.
        val bearer = prefs.getString("token", null) ?: BuildConfig.SUPABASE_PUBLISHABLE_KEY
        val request = Request.Builder().url(url)
            .header("apikey", BuildConfig.SUPABASE_PUBLISHABLE_KEY)
            .header("Authorization", "Bearer $bearer")
        // Without a body, the builder stays a GET.
        if (body != null) request.post(body)
        http.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            // The body is read whole into memory before use closes the response.
            response.body!!.bytes()
        }
    }
}
