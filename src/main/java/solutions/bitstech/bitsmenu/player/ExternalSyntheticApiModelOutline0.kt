/*
 * Casts any value to a nullable pixel-copy listener. A non-null value of another type throws
 * ClassCastException.
 */
package solutions.bitstech.bitsmenu.player

import android.view.PixelCopy

internal /* synthetic */ object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun asOnPixelCopyFinishedListener(obj: Any?): PixelCopy.OnPixelCopyFinishedListener? =
        obj as PixelCopy.OnPixelCopyFinishedListener?
}
