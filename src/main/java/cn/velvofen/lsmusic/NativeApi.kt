/*
 * Wraps the music server's HTTP API around the shared NativeSession. Every network call builds its
 * request in connect, which adds the session cookie and account headers. All calls except cover
 * then pass through check, which picks up Set-Cookie, clears the session on 401 and turns other
 * failures into ApiFailure. Most endpoints go through json, which captures the cookie and username
 * before switching to the IO dispatcher, so a late response from an older session cannot change a
 * newer one. search and downloadProgress read line-based event streams and report each event
 * through a callback. Lyrics and covers are cached on disk: lyrics under filesDir, covers under
 * cacheDir.
 */
package cn.velvofen.lsmusic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no request state of its own; every call reads or changes the cookie and username kept in
 * session.
 */
class NativeApi(context: Context) {
    /**
     * File locations for lyrics and covers are resolved against this application context.
     */
    private val app = context.applicationContext
    val session = NativeSession.get(app)

    fun headers(): Map<String, String> {
        // The Cookie value can be empty when there is no session; connect drops empty values
        // instead of sending a blank header.
        return mapOf("Cookie" to session.cookie(), "User-Agent" to "LSMusic/2.5.0 Android Native")
    }

    private fun connect(
        path: String,
        method: String = "GET",
        body: String? = null,
        contentType: String = "application/json",
        cookieSnapshot: String? = null,
        accountSnapshot: String? = null,
        timeoutMillis: Int = 50000
    ): HttpURLConnection {
        // A leading slash on path is removed, so "/api/me" and "api/me" both resolve to the same
        // URL.
        val connection = (URL("https://player.example/" + path.removePrefix("/")).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The connect timeout is capped at 15 s while the read timeout uses the full value:
            // 50000 gives 15000 and 50000, while 2500 gives 2500 for both.
            connectTimeout = timeoutMillis.coerceAtMost(15000)
            readTimeout = timeoutMillis
            // Redirects are not followed, so a 302 such as the one from logout reaches check and
            // its Set-Cookie is read.
            instanceFollowRedirects = false
            headers().forEach { (name, value) -> if (value.isNotEmpty()) setRequestProperty(name, value) }
            // Snapshots taken by the caller win over the live session headers
            cookieSnapshot?.let { setRequestProperty("Cookie", it) }
            // A blank account is not sent at all, while a non-null cookie snapshot always replaces
            // the live cookie, even when it is empty.
            if (!accountSnapshot.isNullOrBlank()) setRequestProperty("X-LS-Account", accountSnapshot)
            setRequestProperty("Accept", "application/json")
            // Writing the body opens the connection, so every header must already be set before
            // this block runs.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Origin", "https://player.example/".trimEnd('/'))
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        return connection
    }

    /**
     * Only the ls_music_session cookie is kept, with its attributes removed:
     * "ls_music_session=abc; Path=/" is stored as "ls_music_session=abc". Other cookies are
     * ignored.
     */
    internal fun captureCookie(connection: HttpURLConnection) {
        connection.headerFields.forEach { (name, values) ->
            if (!name.equals("Set-Cookie", true)) return@forEach
            values.forEach { header ->
                val cookie = header.substringBefore(';')
                if (cookie.startsWith("ls_music_session=")) {
                    // An empty session cookie means the server ended the session
                    if (cookie.substringAfter('=').isBlank()) session.clear()
                    else session.setCookie(cookie)
                }
            }
        }
    }

    /**
     * expectedCookie is the cookie the request was sent with. When it is null, the session is
     * updated whatever it holds now.
     */
    private fun check(
        connection: HttpURLConnection,
        allowRedirect: Boolean = false,
        expectedCookie: String? = null
    ) {
        // Reading responseCode sends the request if needed and blocks until the status line
        // arrives.
        val status = connection.responseCode
        // Only touch the session while it is still the one the request was made with
        if (expectedCookie == null || session.cookie() == expectedCookie) {
            captureCookie(connection)
        }
        // A 401 always throws. The session is cleared only if it still matches, so an expired
        // request cannot log out a newer login.
        if (status == 401) {
            if (expectedCookie == null || session.cookie() == expectedCookie) {
                session.clear()
            }
            throw ApiFailure(status, "登录已过期，请重新登录")
        }
        // With allowRedirect false, a 302 falls through to the error path like any other non-2xx
        // status.
        if (status in 200..299 || allowRedirect && status == 302) return
        // The message comes from the "error" field of a JSON error body. A missing stream, a
        // non-JSON body or a missing field all give "" here, and the default text below is used
        // instead.
        val detail = runCatching {
            val text = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
            JSONObject(text).optString("error")
        }.getOrDefault("")
        throw ApiFailure(
            status,
            detail.ifBlank {
                if (status == 429) "操作有点频繁，请稍后再试" else "暂时连接失败，请稍后重试"
            }
        )
    }

    /**
     * Reads no response body. The login succeeds through check, which stores the new session
     * cookie without comparing it to the old one.
     */
    suspend fun login(username: String, password: String) = withContext(Dispatchers.IO) {
        val connection = connect(
            "/api/login",
            "POST",
            JSONObject().put("username", username).put("password", password).toString()
        )
        try {
            check(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Stores the returned name in the session, or "" if the field is missing. Later requests send
     * it as the account header.
     */
    suspend fun me() = json("/api/me").optString("username").also { session.username = it }

    suspend fun profile() = json("/api/profile")

    /**
     * The secret is sent under "password" or "pin", depending on the flag.
     */
    suspend fun childMode(enabled: Boolean, secret: String, password: Boolean = false) =
        json(
            "/api/child-mode",
            "POST",
            JSONObject().put("enabled", enabled).put(if (password) "password" else "pin", secret).toString()
        )

    private fun songRows(rows: JSONArray) = List(rows.length()) { Song.from(rows.getJSONObject(it)) }

    suspend fun cloudPlaylists() = json("/api/library/playlists").getJSONArray("playlists").let { rows ->
        List(rows.length()) { CloudPlaylist.from(rows.getJSONObject(it)) }
    }

    suspend fun cloudPlaylist(id: String): Pair<CloudPlaylist, List<Song>> {
        val value = json("/api/library/playlists/$id")
        return CloudPlaylist.from(value.getJSONObject("playlist")) to songRows(value.getJSONArray("items"))
    }

    suspend fun createPlaylist(name: String) = json("/api/library/playlists", "POST", JSONObject().put("name", name).toString())

    /**
     * Rename (PUT) and delete (DELETE) send the same body, including the playlist's revision.
     */
    suspend fun editPlaylist(playlist: CloudPlaylist, name: String, delete: Boolean = false) = json(
        "/api/library/playlists/${playlist.id}", if (delete) "DELETE" else "PUT",
        JSONObject().put("revision", playlist.revision).put("name", name).toString()
    )

    /**
     * One endpoint serves both operations; the "operation" field picks add or remove for all ids.
     */
    suspend fun playlistTracks(id: String, ids: List<String>, remove: Boolean = false) = json(
        "/api/library/playlists/$id/tracks", "POST",
        JSONObject().put("track_ids", JSONArray(ids)).put("operation", if (remove) "remove" else "add").toString()
    )

    suspend fun favoriteTracks(ids: List<String>, enabled: Boolean) = json(
        "/api/library/favorites", "POST",
        JSONObject().put("track_ids", JSONArray(ids)).put("enabled", enabled).toString()
    )

    suspend fun importFavorites(songs: List<Song>) = json(
        "/api/library/import-favorites", "POST",
        JSONObject().put("items", JSONArray(songs.map { it.json() })).toString()
    )

    suspend fun searchHistory() = json("/api/search-history").getJSONArray("items").let { rows ->
        List(rows.length()) { rows.getJSONObject(it).getString("keyword") }
    }

    suspend fun clearSearchHistory() = json("/api/search-history", "DELETE", "{}")

    /**
     * The keyword is URL-encoded, so spaces and non-ASCII text are safe in the query.
     */
    suspend fun suggestions(keyword: String) =
        json("/api/suggestions?q=${URLEncoder.encode(keyword, "UTF-8")}").getJSONArray("items").let { rows ->
            List(rows.length()) { rows.getJSONObject(it).getString("text") }
        }

    /**
     * The default empty nonce still sends "nonce=" in the query.
     */
    suspend fun recommendations(nonce: String = "") =
        json("/api/recommendations?nonce=${URLEncoder.encode(nonce, "UTF-8")}").getJSONArray("items").let(::songRows)

    suspend fun feedback(token: String, id: String, error: String) = json(
        "/api/playback-feedback", "POST",
        JSONObject().put("token", token).put("event_id", id).put("error", error).toString()
    )

    suspend fun categories() =
        json("/api/categories").getJSONArray("categories").let { rows ->
            List(rows.length()) { MusicCategory.from(rows.getJSONObject(it)) }
        }

    suspend fun category(id: String): Pair<MusicCategory, List<Song>> {
        // The id is URL-encoded for the path, but the event body below sends it unencoded.
        val value = json("/api/categories/${URLEncoder.encode(id, "UTF-8")}")
        // Reporting the visit is best effort
        runCatching {
            // Any failure of this report is swallowed. The event id is a random UUID with its
            // dashes removed, 32 hex characters.
            json(
                "/api/category-events", "POST",
                JSONObject().put("category_id", id).put("event_id", UUID.randomUUID().toString().replace("-", "")).toString()
            )
        }
        return MusicCategory.from(value.getJSONObject("category")) to value.getJSONArray("items").let { rows ->
            List(rows.length()) { Song.from(rows.getJSONObject(it)) }
        }
    }

    /**
     * The local session is cleared even when the request fails. allowRedirect lets a 302 reply
     * count as success.
     */
    suspend fun logout() {
        try {
            json("/logout", "POST", "{}", allowRedirect = true)
        } finally {
            session.clear()
        }
    }

    /**
     * Common path for JSON endpoints. It returns the parsed response body, or an empty object for
     * an allowed 302.
     */
    suspend fun json(
        path: String,
        method: String = "GET",
        body: String? = null,
        allowRedirect: Boolean = false,
        timeoutMillis: Int = 50000
    ): JSONObject {
        // The snapshot is taken before the dispatcher switch, so it reflects the session at the
        // moment of the call. It is used both for sending and for the expectedCookie check.
        val usedCookie = session.cookie()
        val usedAccount = session.username
        return withContext(Dispatchers.IO) {
            // A coroutine cancelled during the switch stops here before any request is sent.
            currentCoroutineContext().ensureActive()
            val connection = connect(
                path, method, body,
                cookieSnapshot = usedCookie,
                accountSnapshot = usedAccount,
                timeoutMillis = timeoutMillis
            )
            try {
                check(connection, allowRedirect, usedCookie)
                // responseCode is cached after check, so this line sends no second request.
                if (connection.responseCode == 302) JSONObject() else {
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Each song is passed to onSong as it arrives on the IO dispatcher. The page summary is
     * returned only after a "done" event.
     */
    suspend fun search(keyword: String, page: Int = 1, onSong: suspend (Song) -> Unit): SearchPage = withContext(Dispatchers.IO) {
        val usedCookie = session.cookie()
        val connection = connect(
            "/api/search?q=${URLEncoder.encode(keyword, "UTF-8")}&page=$page",
            cookieSnapshot = usedCookie,
            accountSnapshot = session.username
        )
        try {
            check(connection, expectedCookie = usedCookie)
            // Holds the name of the most recent "event:" line; a "data:" line is read according to
            // it, and other lines are ignored.
            var event = ""
            var done: SearchPage? = null
            // Event stream: "result" lines carry songs, a "done" line carries the page summary
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val line = reader.readLine() ?: break
                    when {
                        line.startsWith("event: ") -> event = line.substring(7)
                        line.startsWith("data: ") && event == "result" -> onSong(Song.from(JSONObject(line.substring(6))))
                        line.startsWith("data: ") && event == "done" -> {
                            val value = JSONObject(line.substring(6))
                            done = SearchPage(
                                value.optInt("page", page),
                                if (value.isNull("next_page")) null else value.optInt("next_page"),
                                value.optBoolean("incomplete"),
                                value.optBoolean("capped")
                            )
                            // Reading stops at the summary, even if the server sends more lines.
                            break
                        }
                    }
                }
            }
            // If the stream ends without a "done" event, a 502 failure is thrown, even after some
            // songs were delivered.
            done ?: throw ApiFailure(502, "搜索连接中断，请重试本页")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * kind and limit go into the query unencoded. Missing items or summary give an empty list and
     * zero counts.
     */
    internal suspend fun history(kind: String = "all", limit: Int = 30): HistoryPage {
        val value = json("/api/history?kind=$kind&limit=$limit")
        val items = value.optJSONArray("items") ?: JSONArray()
        val summary = value.optJSONObject("summary") ?: JSONObject()
        return HistoryPage(
            List(items.length()) {
                val obj = items.getJSONObject(it)
                HistoryItem(obj.optLong("id"), Song.from(obj), obj.optString("kind"), obj.optString("status"), obj.optString("created_at"))
            },
            summary.optInt("play_count"), summary.optInt("download_count")
        )
    }

    /**
     * Uses a 5 s timeout, shorter than the 50 s default; saving and stats use 15 s.
     */
    suspend fun listeningPolicy() = json("/api/listening/policy", timeoutMillis = 5000)

    suspend fun saveListeningPolicy(minutes: Int, secret: String, password: Boolean = false) = json(
        "/api/listening/policy", "POST",
        JSONObject().put("daily_minutes", minutes).put(if (password) "password" else "pin", secret).toString(),
        timeoutMillis = 15000
    )

    suspend fun recordListening(event: JSONObject) = json("/api/listening/usage", "POST", event.toString(), timeoutMillis = 5000)

    suspend fun listeningStats() = json("/api/listening/stats", timeoutMillis = 15000)

    suspend fun songFeedbacks() = json("/api/song-feedback")

    suspend fun sendSongFeedback(song: Song, issue: String, message: String, event: String) = json(
        "/api/song-feedback", "POST",
        JSONObject().put("track_id", song.trackId).put("issue", issue).put("message", message).put("event_id", event).toString()
    )

    suspend fun resolveTracks(ids: List<String>): List<Song> {
        val value = json("/api/playback/resolve", "POST", JSONObject().put("track_ids", JSONArray(ids)).toString())
        return songRows(value.getJSONArray("items"))
    }

    /**
     * Not suspending, so it blocks the calling thread. On success it returns the open connection;
     * the caller reads the body and must disconnect.
     */
    fun downloadFile(id: String, offset: Long, owner: String): HttpURLConnection {
        // Refuses with 409 unless the same account that started the download is still logged in.
        if (!session.loggedIn.value || session.username != owner) {
            throw ApiFailure(409, "请登录原账号后继续")
        }
        val usedCookie = session.cookie()
        val connection = connect(
            "/api/file/$id",
            cookieSnapshot = usedCookie,
            accountSnapshot = owner,
            timeoutMillis = 15000
        ).apply {
            // Asking for an uncompressed body keeps the byte offsets in Range equal to file
            // offsets. An offset of 0 sends no Range header.
            setRequestProperty("Accept-Encoding", "identity")
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
        }
        try {
            check(connection, expectedCookie = usedCookie)
            return connection
        } catch (error: Exception) {
            // Disconnects only on failure, because a successful connection belongs to the caller.
            connection.disconnect()
            throw error
        }
    }

    suspend fun recordPlay(token: String, id: String) {
        json("/api/events", "POST", JSONObject().put("event", "play").put("token", token).put("event_id", id).toString())
    }

    suspend fun lyric(token: String) = json("/api/lyric/$token").optString("lyric")

    suspend fun createDownload(token: String) =
        json("/api/download", "POST", JSONObject().put("token", token).toString()).getString("download_id")

    /**
     * Does nothing if the owner is no longer the logged-in account. The 2.5 s timeout keeps this
     * call short.
     */
    suspend fun abandonDownload(id: String, owner: String) {
        if (session.username == owner && session.loggedIn.value) {
            json("/api/download/$id/abandon", "POST", "{}", timeoutMillis = 2500)
        }
    }

    /**
     * Returns false without a request when the account changed; otherwise it returns the server's
     * "released" flag, false if that flag is missing.
     */
    suspend fun confirmDownload(id: String, bytes: Long, owner: String): Boolean {
        if (session.username != owner || !session.loggedIn.value) return false
        return json("/api/download/$id/received", "POST", JSONObject().put("bytes", bytes).toString(), timeoutMillis = 2500).optBoolean("released")
    }

    /**
     * Passes each "data:" line of the stream to onProgress as JSON. Reading stops after a status
     * of "done" or "error", or at the end of the stream.
     */
    suspend fun downloadProgress(id: String, onProgress: suspend (JSONObject) -> Unit) = withContext(Dispatchers.IO) {
        val usedCookie = session.cookie()
        val connection = connect(
            "/api/download/$id/progress",
            cookieSnapshot = usedCookie,
            accountSnapshot = session.username,
            timeoutMillis = 50000
        )
        try {
            check(connection, expectedCookie = usedCookie)
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val line = reader.readLine() ?: break
                    if (!line.startsWith("data: ")) continue
                    val value = JSONObject(line.substring(6))
                    onProgress(value)
                    if (value.optString("status") in listOf("done", "error")) break
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Named by the hash of trackId, or of key when trackId is blank, so every track has one fixed
     * path.
     */
    fun lyricFile(song: Song) = File(
        app.filesDir,
        "offline_lyrics/${hashKey(song.trackId.ifBlank { song.key })}.lrc"
    )

    /**
     * Returns "" when the file is missing or cannot be read.
     */
    fun savedLyric(song: Song) = runCatching {
        lyricFile(song).takeIf(File::exists)?.readText().orEmpty()
    }.getOrDefault("")

    fun saveLyric(song: Song, text: String) {
        // Text over 2 Mi characters fails with IllegalArgumentException.
        require(text.length <= 2 * 1024 * 1024)
        val file = lyricFile(song)
        file.parentFile?.mkdirs()
        // Write to a temporary file first so a partial write never replaces the lyric
        val temp = File(file.parentFile, file.name + "." + UUID.randomUUID() + ".tmp")
        temp.writeText(text)
        // This is the standard-library check, not the connection check above. It throws
        // IllegalStateException if the rename fails.
        check(temp.renameTo(file))
    }

    /**
     * Tries the disk cache first; a blank cached text counts as a miss. Then it fetches by token
     * and stores only non-blank results.
     */
    suspend fun lyric(song: Song): String = withContext(Dispatchers.IO) {
        savedLyric(song).takeIf { it.isNotBlank() }?.let { return@withContext it }
        if (song.token.isBlank()) return@withContext ""
        lyric(song.token).also { if (it.isNotBlank()) saveLyric(song, it) }
    }

    /**
     * A cached file that fails to decode falls through to a download. Local songs and songs
     * without a token get null instead.
     */
    suspend fun cover(song: Song): Bitmap? = withContext(Dispatchers.IO) {
        val file = coverFile(song)
        file.takeIf { it.exists() }?.let {
            BitmapFactory.decodeFile(it.absolutePath)?.let { image -> return@withContext image }
        }
        if (song.isLocal || song.token.isBlank()) return@withContext null
        // Unlike json, this skips check: any status other than 200 gives null, without touching
        // cookies or the session.
        val connection = connect("/api/cover/${song.token}")
        try {
            if (connection.responseCode != 200) return@withContext null
            val maxBytes = 8 * 1024 * 1024
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Stops and returns null once the body would exceed 8 MiB.
                    if (output.size() + read > maxBytes) return@withContext null
                    output.write(chunk, 0, read)
                }
                output.toByteArray()
            }
            // Read the size first, then decode scaled down to roughly 512 px
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val options = BitmapFactory.Options().apply {
                // For a 1200×800 image, 1200/512 = 2, so it decodes at about 600×400. Images under
                // 512 px give 0, which is raised to 1.
                inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / 512).coerceAtLeast(1)
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { image ->
                file.parentFile?.mkdirs()
                val temp = File(file.parentFile, file.name + "." + UUID.randomUUID() + ".tmp")
                // The scaled image is re-encoded as JPEG at quality 88, so the cache holds the
                // smaller version.
                temp.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                temp.renameTo(file)
                // After a successful rename the temp file no longer exists, so this only removes a
                // file left by a failed rename.
                temp.delete()
            }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Covers live in cacheDir, keyed by coverKey, while lyrics live in filesDir.
     */
    fun coverFile(song: Song) = File(app.cacheDir, "native_covers/${song.coverKey}.jpg")

    /**
     * Writes the bytes directly, without the temp-file step used by saveLyric.
     */
    fun saveCover(song: Song, data: ByteArray) {
        coverFile(song).also { it.parentFile?.mkdirs() }.writeBytes(data)
    }
}
