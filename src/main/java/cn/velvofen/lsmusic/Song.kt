/*
 * Holds one track's metadata, writes it to JSON and reads it back, and derives hash keys from the
 * title, artist and album.
 */
package cn.velvofen.lsmusic

import org.json.JSONObject

data class Song(
    val token: String = "",
    val title: String,
    val artist: String = "",
    val album: String = "",
    val duration: String = "",
    val extension: String = "mp3",
    val localUri: String = "",
    val coverKey: String = hashKey("$title|$artist|$album"),
    val trackId: String = "",
    val availability: String = "active",
    val reason: String = "",
) {
    /**
     * Recomputed on each read from the current fields, so it can differ from coverKey when from()
     * set coverKey from JSON or from the raw album text.
     */
    val key get() = hashKey("$title|$artist|$album")
    val isLocal get() = localUri.isNotEmpty()

    /**
     * Omits reason, so from(json()) gives an empty reason.
     */
    fun json(): JSONObject = JSONObject()
        .put("token", token)
        .put("title", title)
        .put("artist", artist)
        .put("album", album)
        .put("duration", duration)
        .put("extension", extension)
        .put("localUri", localUri)
        .put("coverKey", coverKey)
        .put("track_id", trackId)
        .put("availability", availability)

    companion object {
        // Alternate keys like song_name, singers and ext are read only when the primary key is
        // absent.
        fun from(json: JSONObject): Song = Song(
            token = json.optString("token"),
            title = json.optString("title", json.optString("song_name", "未知曲目")),
            artist = json.optString("artist", json.optString("singers", "")),
            album = json.optString("album").takeIf { it != "NULL" && it != "None" }.orEmpty(),
            duration = json.optString("duration"),
            extension = json.optString("extension", json.optString("ext", "mp3")),
            localUri = json.optString("localUri"),
            coverKey = json.optString("coverKey").ifBlank {
                // The album text is hashed before NULL/None cleanup, so for song_name A, singers B
                // and album None the coverKey hashes "A|B|None" while key hashes "A|B|".
                hashKey("${json.optString("title", json.optString("song_name"))}|${json.optString("artist", json.optString("singers"))}|${json.optString("album")}")
            },
            trackId = json.optString("track_id"),
            availability = json.optString("availability", "active"),
            reason = json.optString("reason"),
        )
    }
}
