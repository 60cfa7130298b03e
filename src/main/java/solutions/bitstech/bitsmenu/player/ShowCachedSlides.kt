/*
 * Loops over cached slides until the scope is cancelled. For each slide it mounts a dashboard
 * view, a video or an image, then waits for that slide's duration. A non-null permanent slide
 * replaces the rotation on every pass.
 */
package solutions.bitstech.bitsmenu.player

import android.view.ViewGroup
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun MainActivity.showCachedSlides(
    scope: CoroutineScope,
    permanent: Slide?,
    list: List<Slide>,
) {
    var index = 0
    while (scope.isActive) {
        // The index wraps modulo size. With 3 slides it yields 0, 1, 2, 0, and so on.
        val slide = permanent ?: list[index++ % list.size]
        val file = File(cacheDir, "playlist/${slide.file}")
        if (slide.dashboard) {
            val dashboard = SharedDashboardView(
                this, slide.file, uid,
                prefs.getString("token", "").orEmpty(), slide.overlay,
            )
            mount(dashboard)
            // A permanent dashboard stays until cancellation. The finally block still removes and
            // disposes it then.
            try { if (permanent != null) awaitCancellation() else delay(slide.seconds * 1000L) }
            finally { (dashboard.parent as? ViewGroup)?.removeView(dashboard); dashboard.dispose() }
            continue
        }
        if (slide.video) {
            playVideo(file)
            continue
        }
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // Coil loads the file asynchronously into the view. The delay below times the slide
        // whether or not loading has finished.
        val request = ImageRequest.Builder(image.context).data(file).target(image).crossfade(true)
        Coil.imageLoader(image.context).enqueue(request.build())
        mount(image)
        delay(slide.seconds * 1000L)
    }
}
