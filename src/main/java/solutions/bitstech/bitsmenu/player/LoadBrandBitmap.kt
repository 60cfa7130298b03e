/*
 * Downloads an image on the IO dispatcher and decodes it at reduced size. It returns null on a
 * non-success status or a missing body.
 */
package solutions.bitstech.bitsmenu.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun LiveDashboardView.loadBrandBitmap(brandUrl: String?): Bitmap? = withContext(Dispatchers.IO) {
    // A null brandUrl throws here. The use block closes the response on every exit.
    http.newCall(Request.Builder().url(brandUrl!!).build()).execute().use { response ->
        if (!response.isSuccessful) return@withContext null
        val encodedImage = response.body?.bytes() ?: return@withContext null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.size, bounds)
        // Downsample so the larger side ends up around 1024 px
        val decoding = BitmapFactory.Options().apply {
            // A 4000x3000 image gives 4000/1024 = 3. The decoder rounds this down to a power of
            // two, so it uses 2. Images under 1024 px give 0, which is raised to 1.
            inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1024)
        }
        BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.size, decoding)
    }
}
