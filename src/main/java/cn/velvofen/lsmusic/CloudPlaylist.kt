/*
 * Builds an immutable playlist record from one JSON object row.
 */
package cn.velvofen.lsmusic

import org.json.JSONObject

data class CloudPlaylist(val id: String, val name: String, val count: Int, val revision: Int, val favorite: Boolean) {
    companion object {
        /**
         * getString throws JSONException if id or name is missing, optInt gives 0 for absent
         * counts, and favorite is true only when system_kind is exactly "favorites".
         */
        fun from(row: JSONObject) = CloudPlaylist(
            id = row.getString("id"),
            name = row.getString("name"),
            count = row.optInt("song_count"),
            revision = row.optInt("revision"),
            favorite = row.optString("system_kind") == "favorites"
        )
    }
}
