/*
 * Completes a suspended capture with the bitmap that a PixelCopy request filled. When the copy
 * reports failure, it first draws the activity's root view into that same bitmap.
 */
package solutions.bitstech.bitsmenu.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.PixelCopy
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class CaptureWindowListener(
    private val continuation: CancellableContinuation<Bitmap>,
    private val activity: MainActivity,
    private val bitmap: Bitmap
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // A waiter that was cancelled or already resumed is left alone, so the bitmap is handed
        // back at most once.
        if (!continuation.isActive) return
        // Fall back to drawing the view hierarchy when the pixel copy failed
        if (copyResult != PixelCopy.SUCCESS) activity.root.draw(Canvas(bitmap))
        continuation.resume(bitmap)
    }
}
