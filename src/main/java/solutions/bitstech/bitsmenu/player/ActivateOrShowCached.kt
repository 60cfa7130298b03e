/*
 * Starts activation with the result's activation code when no token is given, otherwise shows
 * cached content.
 */
package solutions.bitstech.bitsmenu.player

import org.json.JSONObject

suspend fun MainActivity.activateOrShowCached(token: String?, result: JSONObject) {
    if (token == null) activation(result.getString("activation_code")) else showCached()
}
