/*
 * Runs the app in real time from one loop. Every 50 ms turn advances the main looper by exactly
 * the wall time that passed, then does the host's chores before sleeping again. Because the looper
 * clock follows the wall clock, slide durations, register turns and dashboard polls run at their
 * real pace.
 */
package solutions.bitstech.bitsmenu.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.io.File
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Not a test: the host's part when the app is started here (stubs/start.sh runs it by name; the
 * test command doesn't pick it up). Builds MainActivity as Android would on a 1920x1080 landscape
 * display that really draws, runs its main looper in real time for -Dplayer.seconds, hands each
 * mounted TextureView its surface as a display would, makes each cached video known to
 * Robolectric's media player (4 seconds long) as a decoder would, and writes what the window shows
 * to target/screens/NNN.png every 5 seconds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerHost {
    @Test
    fun run() {
        // The run length in seconds, 150 unless the property is set; a non-numeric value throws.
        val seconds = System.getProperty("player.seconds", "150").toLong()
        // Old pictures are removed so the folder holds only this run's pictures.
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each TextureView is remembered once it gets a surface, so each video is started only
        // once.
        val surfaced = mutableSetOf<TextureView>()
        val start = System.currentTimeMillis()
        var clock = start
        var shots = 0
        while (System.currentTimeMillis() - start < seconds * 1000) {
            val now = System.currentTimeMillis()
            // Advancing by the measured gap keeps the looper clock in step with real time.
            ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS)
            clock = now
            // Done on every turn, so videos downloaded during the run are known before the player
            // prepares them. The type is guessed from the file name alone.
            File(activity.cacheDir, "playlist").listFiles().orEmpty()
                .filter { URLConnection.guessContentTypeFromName(it.name).orEmpty().startsWith("video/") }
                .forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(4_000, 0)) }
            val video = activity.root.getChildAt(0) as? TextureView
            if (video != null && surfaced.add(video)) {
                println("${(now - start) / 1000} s: a video plays")
                // The surface is given at the view's laid-out size.
                video.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), video.width, video.height)
            }
            // shots counts pictures taken, so picture n is due at n × 5 s; the first is taken on
            // the first turn.
            if (now - start >= shots * 5_000L) {
                val window = activity.window.decorView
                val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                // The decor view is drawn in software onto the bitmap rather than read from a
                // display.
                window.draw(Canvas(picture))
                File(screens, "%03d.png".format(shots++)).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            Thread.sleep(50)
        }
        activity.finish()
        println("Screen pictures, one every 5 s: ${screens.absolutePath}")
    }
}
