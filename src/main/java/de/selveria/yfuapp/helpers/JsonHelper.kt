/*
 * Parses a JSON response and returns its "total_unread" number, or 0 when the text is not valid
 * JSON or lacks that key.
 */
package de.selveria.yfuapp.helpers

import org.json.JSONException
import org.json.JSONObject

class JsonHelper {

    fun getBadgeCountFrom(response: String): Int {
        try {
            return JSONObject(response).get("total_unread") as Int
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return 0
    }
}
