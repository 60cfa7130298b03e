/*
 * Plays a local video file onto a TextureView's surface once that surface exists. Nothing happens
 * before then. On availability the player is wired up and prepared asynchronously, and it starts
 * itself when ready. Completion or error hands the player, the surface and the waiting
 * continuation to the activity's finishPlayback.
 */
package solutions.bitstech.bitsmenu.player

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File
import kotlinx.coroutines.CancellableContinuation

class PlayVideoSurfaceListener(
    private val player: MediaPlayer,
    private val file: File,
    private val activity: MainActivity,
    private val continuation: CancellableContinuation<Unit>
) : TextureView.SurfaceTextureListener {
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Kept so finishPlayback releases the same Surface.
        surface = Surface(surfaceTexture)
        player.setSurface(surface)
        player.setDataSource(file.absolutePath)
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { activity.finishPlayback(player, surface, continuation) }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        player.setOnErrorListener { _, _, _ -> activity.finishPlayback(player, surface, continuation); true }
        player.prepareAsync()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean = true
    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }
}
