/*
 * Holds one music category parsed from a JSON row.
 */
package cn.velvofen.lsmusic

import org.json.JSONObject

data class MusicCategory(
    val id: String,
    val name: String,
    val subtitle: String,
    val color: String,
    val songCount: Int
) {
    companion object {
        /**
         * Missing id or name throws JSONException, while subtitle, color and song_count default to
         * empty, #8B4B4F and 0.
         */
        fun from(row: JSONObject) = MusicCategory(
            id = row.getString("id"),
            name = row.getString("name"),
            subtitle = row.optString("subtitle"),
            color = row.optString("color", "#8B4B4F"),
            songCount = row.optInt("song_count")
        )
    }
}
