/*
 * Stacks a LiveDashboardView that fills the slide and, when an overlay name is given, an ImageView
 * on top. Coil fills that image from the device's media folder, using the same two headers as
 * call. The dashboard starts polling on the activity's scope as soon as the view is built, so
 * dispose must be called when the slide ends. onLayout lays the image over the dashboard's media
 * box with the dashboard's design-size scaling.
 */
package solutions.bitstech.bitsmenu.player

import android.widget.FrameLayout
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import kotlin.math.min

/**
 * A dashboard slide: the live dashboard for `source`, polling on the activity's scope until
 * `dispose`, with the optional `overlay` media file shown on its media box.
 */
class SharedDashboardView(activity: MainActivity, source: String, uid: String, token: String, overlay: String?) : FrameLayout(activity) {
    /**
     * Shares the activity's client and preferences, so dashboard answers cached by one view can be
     * drawn by the next.
     */
    private val dashboard = LiveDashboardView(activity, source, activity.http, activity.prefs)
    private val image = overlay?.let { ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP } }

    init {
        addView(dashboard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        dashboard.start(activity.scope)
        if (image != null) {
            addView(image)
            // The kept token is passed in, so the overlay request authorizes the same way call
            // does after activation.
            val request = ImageRequest.Builder(activity)
                .data(mediaUrl(uid, overlay!!))
                .addHeader("apikey", BuildConfig.SUPABASE_PUBLISHABLE_KEY)
                .addHeader("Authorization", "Bearer $token")
                .target(image)
            Coil.imageLoader(activity).enqueue(request.build())
        }
    }

    /** Puts the image on the media box, scaled and centred as the dashboard's onDraw does. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val image = image ?: return
        // Example: a 320x470 view is portrait, so the 1080x1920 design scales by min(320/1080,
        // 470/1920) ≈ 0.2448. The scaled design is 264.4 px wide, which leaves (320 − 264.4) / 2 ≈
        // 27.8 px on each side.
        val portrait = height > width
        val designWidth = if (portrait) 1080f else 1920f
        val designHeight = if (portrait) 1920f else 1080f
        val scale = min(width / designWidth, height / designHeight)
        val box = dashboard.mediaBox(portrait)
        // Box values are percentages of the design. With x = 51.1 this gives 27.8 + 1080 × 0.511 ×
        // 0.2448 ≈ 162.9, truncated to 162; for the same box, y = 0 + 1920 × 0.5 × 0.2448 = 235.
        val x = (width - designWidth * scale) / 2f + designWidth * box.x / 100f * scale
        val y = (height - designHeight * scale) / 2f + designHeight * box.y / 100f * scale
        val w = (designWidth * box.w / 100f * scale).toInt()
        val h = (designHeight * box.h / 100f * scale).toInt()
        // The image is measured exactly to the box before layout, so its own size matches where it
        // is placed.
        image.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        image.layout(x.toInt(), y.toInt(), x.toInt() + w, y.toInt() + h)
    }

    fun dispose() = dashboard.stop()
}
