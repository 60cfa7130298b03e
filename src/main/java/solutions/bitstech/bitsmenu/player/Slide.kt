/*
 * Builds one playlist entry from JSON. Only "file" is required; seconds defaults to 10, and the
 * flags default to false.
 */
package solutions.bitstech.bitsmenu.player

import org.json.JSONObject

/**
 * One playlist entry as the backend sends it. For a dashboard slide `file` is the dashboard's
 * source URI and `overlay` the optional media file shown in its media box.
 */
data class Slide(val file: String, val seconds: Int, val video: Boolean, val dashboard: Boolean, val overlay: String?) {
    /**
     * isNull is true both for a missing key and for a JSON null, so either case gives a null
     * overlay.
     */
    constructor(json: JSONObject) : this(
        json.getString("file"),
        json.optInt("seconds", 10),
        json.optBoolean("video"),
        json.optBoolean("dashboard"),
        if (json.isNull("overlay")) null else json.getString("overlay"),
    )
}
