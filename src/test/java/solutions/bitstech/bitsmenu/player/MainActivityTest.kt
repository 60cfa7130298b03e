/*
 * Robolectric tests that drive MainActivity end to end against StandIn. They cover activation,
 * cached playback with the backend down, video slides, dashboard overlays and screen-capture
 * posts. Time moves through runUntil, whose step advances the main looper's clock, so delays of
 * seconds or minutes pass in a few real turns while network calls run on real threads. Views are
 * checked through root's single child, and every launched activity is destroyed after the test.
 */
package solutions.bitstech.bitsmenu.player

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import okio.Buffer
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import solutions.bitstech.bitsmenu.player.StandIn.json
import solutions.bitstech.bitsmenu.player.StandIn.runUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A real PNG, so an ImageView given this file has something to decode.
     */
    private val png = File("src/main/res/drawable/banner.png").readBytes()
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup takes the activity through create, start and resume, which launches both loops.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    /** Destroying cancels each activity's scope, so no loop of this test lives on into the next. */
    @After
    fun destroy() = started.forEach { it.destroy() }

    @Test
    fun unpairedDeviceShowsItsCodeThenPlaysTheClaimedPlaylist() {
        // Flipping claimed between turns switches the register answer from a code to a playlist.
        var claimed = false
        StandIn.reset { request ->
            when {
                request.path == "/functions/v1/device-register" && !claimed -> json("""{"activation_code":"482913"}""")
                request.path == "/functions/v1/device-register" ->
                    json("""{"token":"t1","slides":[{"file":"a.png","seconds":10,"video":false,"dashboard":false,"overlay":null}]}""")
                request.path!!.startsWith("/storage/v1/object/authenticated/media/") -> MockResponse().setBody(Buffer().write(png))
                else -> MockResponse().setResponseCode(404)
            }
        }
        val activity = launch()
        assertTrue(runUntil { (activity.root.getChildAt(0) as? TextView)?.text == "482913" })
        val register = StandIn.requests.first()
        // The first request is the register POST, whose only field is the uid.
        assertEquals("""{"uid":"${activity.uid}"}""", register.body.readUtf8())
        // No token is kept yet, so the publishable key is the bearer.
        assertEquals("Bearer YOUR_SUPABASE_PUBLISHABLE_KEY", register.getHeader("Authorization"))

        claimed = true
        // A 1 s step lets the 10 s register delay pass in about ten turns.
        assertTrue(runUntil(Duration.ofSeconds(1)) { (activity.root.getChildAt(0) as? ImageView)?.drawable != null })
        assertArrayEquals(png, File(activity.cacheDir, "playlist/a.png").readBytes())
        // single shows the media file was fetched exactly once.
        val media = StandIn.requests.single { it.path!!.startsWith("/storage/") }
        assertEquals("/storage/v1/object/authenticated/media/${activity.uid}/a.png", media.path)
        // The media request already uses the token that was just kept.
        assertEquals("Bearer t1", media.getHeader("Authorization"))
        assertEquals("YOUR_SUPABASE_PUBLISHABLE_KEY", media.getHeader("apikey"))
    }

    /** Starts the app with a kept token and playlist, its media cached, and the backend down. */
    private fun startCached(playlist: String): MainActivity {
        // Every request fails, so only the kept state decides what is shown.
        StandIn.reset { MockResponse().setResponseCode(503) }
        RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.APPLICATION_ID, 0).edit()
            .putString("token", "t2").putString("playlist", playlist).commit()
        File(RuntimeEnvironment.getApplication().cacheDir, "playlist").mkdirs()
        // The same PNG bytes stand in for every cached file; the video's length is declared
        // separately to ShadowMediaPlayer.
        for (name in listOf("a.png", "b.png", "v.mp4")) File(RuntimeEnvironment.getApplication().cacheDir, "playlist/$name").writeBytes(png)
        return launch()
    }

    @Test
    fun withoutBackendTheCachedSlidesCycleByTheirSecondsAndAPermanentSlideStays() {
        val activity = startCached("""{"slides":[{"file":"a.png","seconds":10},{"file":"b.png","seconds":5}]}""")
        assertTrue(runUntil { activity.root.getChildAt(0) is ImageView })
        val first = activity.root.getChildAt(0)
        // Moving 9.9 s through the 10 s slide keeps the first view, and the next 0.1 s swaps it.
        // b.png's 5 s then play out the same way.
        runUntil(Duration.ofMillis(9_900)) { true }
        assertSame(first, activity.root.getChildAt(0))
        runUntil(Duration.ofMillis(100)) { true }
        val second = activity.root.getChildAt(0)
        assertNotSame(first, second)
        runUntil(Duration.ofMillis(4_900)) { true }
        assertSame(second, activity.root.getChildAt(0))
        runUntil(Duration.ofMillis(100)) { true }
        assertNotSame(second, activity.root.getChildAt(0))

        // A permanent dashboard slide is still the same view after 60 s, even though the playlist
        // slide lasts 1 s.
        val permanent = startCached("""{"slides":[{"file":"a.png","seconds":1}],"permanent":{"file":"bitsmenu-dashboard://v2?city=Lisbon","dashboard":true}}""")
        assertTrue(runUntil { permanent.root.getChildAt(0) is SharedDashboardView })
        val shown = permanent.root.getChildAt(0)
        runUntil(Duration.ofSeconds(60)) { true }
        assertSame(shown, permanent.root.getChildAt(0))
    }

    @Test
    fun aVideoSlideMovesOnAfterCompletionAndAfterAnError() {
        var player: ShadowMediaPlayer? = null
        // The create listener captures the shadow of the player that playVideo builds.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val activity = startCached("""{"slides":[{"file":"v.mp4","video":true},{"file":"a.png","seconds":5}]}""")
        // The video is declared 3 s long, so it completes after 3 s of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(activity.cacheDir, "playlist/v.mp4").path), ShadowMediaPlayer.MediaInfo(3_000, 0))
        for (error in listOf(false, true)) {
            // Robolectric has no display, so the test hands the surface to the listener itself,
            // which starts the player.
            assertTrue(runUntil(Duration.ofSeconds(1)) { activity.root.getChildAt(0) is TextureView })
            (activity.root.getChildAt(0) as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
            assertTrue(runUntil { player!!.state == ShadowMediaPlayer.State.STARTED })
            val started = SystemClock.uptimeMillis()
            if (error) player!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            // At 0.5 s per turn, completion arrives after 3 s of looper time; an error ends
            // playback at once.
            assertTrue(runUntil(Duration.ofMillis(500)) { activity.root.getChildAt(0) is ImageView })
            // Less than 3 s passes only when the error ended the video.
            assertEquals(error, SystemClock.uptimeMillis() - started < 3_000)
            // END shows that finishPlayback released the player in both cases.
            assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        }
    }

    @Test
    fun aDashboardSlideShowsItsOverlayOnTheMediaBoxAndStopsPollingWhenItEnds() {
        val activity = startCached("""{"slides":[{"file":"bitsmenu-dashboard://v2?lat=10&lon=20","seconds":5,"dashboard":true,"overlay":"o.png"},""" +
            """{"file":"a.png","seconds":10}]}""")
        // Only the overlay is served; every dashboard poll gets 503.
        StandIn.reset { if (it.path!!.endsWith("/o.png")) MockResponse().setBody(Buffer().write(png)) else MockResponse().setResponseCode(503) }
        assertTrue(runUntil { ((activity.root.getChildAt(0) as? SharedDashboardView)?.getChildAt(1) as? ImageView)?.drawable != null })
        val overlay = (activity.root.getChildAt(0) as SharedDashboardView).getChildAt(1)
        // 320x470 is portrait: the 1080x1920 design scales by 470/1920 and centres, the media box at 51.1%, 50%, 45.6% x 48%.
        assertEquals(listOf(162, 235, 120, 225), listOf(overlay.left, overlay.top, overlay.width, overlay.height))
        val media = StandIn.requests.single { it.path!!.endsWith("/o.png") }
        assertEquals("/storage/v1/object/authenticated/media/${activity.uid}/o.png", media.path)
        // The overlay is fetched through Coil, yet it carries the kept token just as call would.
        assertEquals("Bearer t2", media.getHeader("Authorization"))
        assertEquals("YOUR_SUPABASE_PUBLISHABLE_KEY", media.getHeader("apikey"))

        // Dashboard polls are recognised by their host name prefix.
        val polls = { StandIn.requests.count { it.getHeader("Host")!!.startsWith("api.") } }
        // After the 5 s dashboard slide, the next slide is an image, so dispose should have run.
        assertTrue(runUntil(Duration.ofSeconds(1)) { activity.root.getChildAt(0) is ImageView })
        val polled = polls()
        // More than two polls show the dashboard was polling while it was shown.
        assertTrue(polled > 2)
        // Nine more seconds of looper time, with real pauses so in-flight requests can land, must
        // add no poll.
        repeat(9) { runUntil(Duration.ofSeconds(1)) { true }; Thread.sleep(100) }
        assertEquals(polled, polls())
    }

    @Test
    fun aScreenCaptureIsPostedWithTheToken() {
        val activity = startCached("""{"slides":[{"file":"a.png","seconds":10}]}""")
        // A 1 min step reaches the 5 min capture in a few turns.
        assertTrue(runUntil(Duration.ofMinutes(1)) { StandIn.requests.any { it.path!!.startsWith("/functions/v1/device-screenshot") } })
        val capture = StandIn.requests.first { it.path!!.startsWith("/functions/v1/device-screenshot") }
        assertEquals("POST", capture.method)
        assertEquals("/functions/v1/device-screenshot?uid=${activity.uid}", capture.path)
        assertEquals("Bearer t2", capture.getHeader("Authorization"))
        // The body is the PNG that upload encoded.
        assertEquals("image/png", capture.getHeader("Content-Type"))
        assertTrue(capture.bodySize > 0)
    }

    @Test
    fun anAnswerWithoutACodeOrAnEmptyPlaylistLeavesTheAppAskingAgain() {
        // An empty answer carries neither a token nor a code.
        StandIn.reset { json("{}") }
        val activity = launch()
        // Each turn moves 5 s, so a second register request shows the loop continues after an
        // answer it cannot use.
        assertTrue(runUntil(Duration.ofSeconds(5)) { StandIn.requests.size == 2 })
        // With no code and no kept playlist, nothing is mounted.
        assertEquals(0, activity.root.childCount)
        // Six minutes pass with no token kept, so no capture is posted.
        runUntil(Duration.ofMinutes(6)) { true }
        assertTrue(StandIn.requests.none { it.path!!.startsWith("/functions/v1/device-screenshot") })
        // A token with no slides is kept, yet still nothing is mounted and the activity stays
        // alive.
        StandIn.reset { json("""{"token":"t3","slides":[]}""") }
        assertTrue(runUntil(Duration.ofSeconds(5)) { StandIn.requests.size == 2 })
        assertFalse(activity.isFinishing)
        assertEquals(0, activity.root.childCount)
    }
}
