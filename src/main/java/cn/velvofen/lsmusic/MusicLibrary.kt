/*
 * Keeps favorites, imported songs and download records in three state flows, each mirrored to
 * shared preferences as a JSON array, and runs downloads in two ways. Managed rows each get a
 * uniquely named WorkManager job. Rows that carry a DownloadManager id are polled every 1.2
 * seconds by refreshDownloadsNow. Every change to the download list goes through editDownloads,
 * which serializes writers on indexLock and rewrites the whole stored array. The internal helpers
 * let a job take one of two slots, hold a per-id lock over its part file and commit the finished
 * URI. Server receipts are retried at most every 30 seconds per row.
 */
package cn.velvofen.lsmusic

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance per process through get(); only the application context is kept, so the singleton
 * does not hold on to an Activity.
 */
class MusicLibrary private constructor(context: Context) {
    internal val app = context.applicationContext
    private val api = NativeApi(app)
    private val prefs = app.getSharedPreferences("native_library", Context.MODE_PRIVATE)
    internal val manager = app.getSystemService(DownloadManager::class.java)
    /**
     * SupervisorJob keeps one failing launch from cancelling the polling loop or other launches;
     * blocking work is moved off the main thread with withContext(Dispatchers.IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * At most two managedSlot blocks run at once; a third caller suspends until a permit is
     * released.
     */
    private val downloadSlots = Semaphore(2)
    /**
     * Serializes refresh passes with removeDownload, so a row is never removed while a pass is
     * working on it.
     */
    private val refreshLock = Mutex()
    /**
     * Guards the read-transform-write of downloads so that concurrent edits cannot overwrite each
     * other.
     */
    private val indexLock = Any()
    /**
     * Holds, per row id, the elapsedRealtime before which no receipt is retried; it is touched
     * only while refreshLock is held.
     */
    private val nextReceiptAttempt = mutableMapOf<String, Long>()
    /**
     * Ids whose managedSlot block is running; a concurrent set because isPreparing may read it
     * from any thread.
     */
    private val preparing = ConcurrentHashMap.newKeySet<String>()
    private val work = WorkManager.getInstance(app)
    /**
     * computeIfAbsent makes every caller for the same id share a single Mutex.
     */
    private val managedLocks = ConcurrentHashMap<String, Mutex>()
    val wifiOnly = MutableStateFlow(prefs.getBoolean("wifi_only", false))

    /**
     * Entries that fail to parse are dropped one by one instead of losing the whole list.
     */
    val favorites = MutableStateFlow(readArray("favorites").mapNotNull { runCatching { Song.from(it) }.getOrNull() })
    /**
     * Only id and song are required; a missing optional field falls back to the opt getter's
     * default of 0, "" or false.
     */
    val downloads = MutableStateFlow(readArray("downloads").mapNotNull { item ->
        runCatching { SavedDownload(
            item.getString("id"), Song.from(item.getJSONObject("song")), item.optLong("managerId"),
            item.optString("state"), item.optInt("percent"), item.optString("serverId"),
            item.optString("ownerAccount"), item.optLong("expectedBytes"), item.optBoolean("serverCleared"),
            item.optLong("savedBytes"), item.optBoolean("managed"), item.optBoolean("paused"), item.optString("serverHash")
        ) }.getOrNull()
    })
    val imported = MutableStateFlow(readArray("imported").mapNotNull { runCatching { Song.from(it) }.getOrNull() })

    init {
        // Unmanaged rows without a system download id cannot continue and must be prepared again
        editDownloads { rows ->
            rows.map { item ->
                if (!item.managed && item.managerId == 0L && item.state != "已下载") {
                    // For example, an unmanaged row in "正在保存到手机" with managerId 0 loses its URI
                    // and saved bytes and becomes "待重新准备".
                    item.copy(song = item.song.copy(localUri = ""), state = "待重新准备", savedBytes = 0L)
                } else item
            }
        }
        // Poll download progress while the library is alive
        scope.launch {
            // Each delay starts after a pass finishes, so a slow pass lengthens the interval
            // beyond 1.2 seconds.
            while (isActive) {
                refreshDownloadsNow()
                delay(1200)
            }
        }
    }

    /**
     * If the stored string cannot be parsed, or any element is not an object, the key reads as an
     * empty list.
     */
    private fun readArray(key: String): List<JSONObject> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        List(array.length()) { array.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * apply() writes asynchronously, and the whole array replaces the stored value each time.
     */
    private fun save(key: String, rows: List<JSONObject>) = prefs.edit().putString(key, JSONArray(rows).toString()).apply()

    fun favorite(song: Song) {
        // Toggles the song: if its key is already present it is removed, otherwise it is added at
        // the front.
        favorites.value = if (favorites.value.any { it.key == song.key }) favorites.value.filter { it.key != song.key }
            else listOf(song) + favorites.value
        save("favorites", favorites.value.map { it.json() })
    }

    fun importSong(song: Song) {
        // distinctBy keeps the first occurrence, so importing a URI again moves it to the front
        // rather than duplicating it.
        imported.value = (listOf(song) + imported.value).distinctBy { it.localUri }
        save("imported", imported.value.map { it.json() })
    }

    /**
     * The transform runs while indexLock is held, so it has to be quick and must not suspend or
     * block.
     */
    private fun editDownloads(transform: (List<SavedDownload>) -> List<SavedDownload>) = synchronized(indexLock) {
        downloads.value = transform(downloads.value)
        save("downloads", downloads.value.map { it.json() })
    }
    internal fun update(id: String, transform: (SavedDownload) -> SavedDownload) = editDownloads { rows ->
        rows.map { if (it.id == id) transform(it) else it }
    }

    /**
     * Returns false when nothing starts: the row is finished, DownloadManager still tracks it, or
     * it is being prepared. An existing managed row is resumed. Otherwise any row for the same
     * song key is replaced by a new managed row at the front.
     */
    fun download(song: Song): Boolean {
        val existing = downloads.value.firstOrNull { it.song.key == song.key }
        if (existing != null) {
            if (existing.state == "已下载" || existing.managerId > 0L || isPreparing(existing.id)) return false
            if (existing.managed) { resumeManaged(existing.id); return true }
        }
        val id = UUID.randomUUID().toString()
        val username = api.session.username
        // UUID.toString gives 36 lowercase hex and hyphen characters, which is the shape partFile
        // requires.
        editDownloads { rows -> listOf(SavedDownload(id, song, state = "排队中", ownerAccount = username, managed = true)) + rows.filterNot { it.song.key == song.key } }
        enqueueManaged(id)
        return true
    }

    /**
     * REPLACE cancels any pending job with the same name, so enqueueing again applies the current
     * Wi-Fi constraint. A retried job waits 30, then 60, then 90 seconds, and so on.
     */
    private fun enqueueManaged(id: String) {
        val request = OneTimeWorkRequest.Builder(MusicDownloadWorker::class.java)
            .setInputData(Data.Builder().put("download_id", id).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(
                if (wifiOnly.value) NetworkType.UNMETERED else NetworkType.CONNECTED
            ).build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        work.enqueueUniqueWork("music-download:$id", ExistingWorkPolicy.REPLACE, request)
    }

    fun setWifiOnly(enabled: Boolean) {
        prefs.edit().putBoolean("wifi_only", enabled).apply()
        wifiOnly.value = enabled
        // Only active managed rows are re-enqueued; paused rows pick up the current flag when
        // resumeManaged enqueues them.
        downloads.value.filter { it.managed && !it.paused && it.state != "已下载" }.forEach { item ->
            update(item.id) { it.copy(state = if (enabled) "等待 Wi-Fi" else "排队中") }
            enqueueManaged(item.id)
        }
    }

    fun pauseManaged(id: String) {
        val item = downloads.value.firstOrNull { it.id == id } ?: return
        if (!item.managed || item.state == "已下载") return
        // paused is set before the job is cancelled, so a job that finishes in between is refused
        // by commitManaged.
        update(id) { it.copy(state = "已暂停", paused = true) }
        work.cancelUniqueWork("music-download:$id")
    }

    fun resumeManaged(id: String) {
        val item = downloads.value.firstOrNull { it.id == id } ?: return
        if (!item.managed || item.state == "已下载") return
        update(id) { it.copy(state = "排队中", paused = false) }
        enqueueManaged(id)
    }

    /**
     * Returns true when the row is already gone and false only for a finished row, which is
     * handled by removeDownload.
     */
    fun cancelDownload(id: String): Boolean {
        val item = downloads.value.firstOrNull { it.id == id } ?: return true
        if (item.state == "已下载") return false
        // Fire-and-forget: a failure to tell the server is ignored, and the local cancel goes
        // ahead.
        if (item.serverId.isNotBlank()) scope.launch { runCatching { api.abandonDownload(item.serverId, item.ownerAccount) } }
        if (item.managed) {
            work.cancelUniqueWork("music-download:$id")
            editDownloads { rows -> rows.filterNot { it.id == id } }
            // Taking the per-id lock waits for a running job on this id to release it, so the part
            // file is not deleted mid-write.
            scope.launch(Dispatchers.IO) { managedLock(id).withLock { partFile(id).delete() } }
        } else {
            manager.remove(item.managerId)
            editDownloads { rows -> rows.filterNot { it.id == id } }
        }
        return true
    }

    /**
     * Returns false if the row was removed or paused while the job ran. The nested editDownloads
     * re-enters indexLock, which JVM monitors allow, so a pause cannot land between the check and
     * the write.
     */
    internal fun commitManaged(id: String, uri: String, size: Long): Boolean = synchronized(indexLock) {
        val item = downloads.value.firstOrNull { it.id == id } ?: return false
        if (item.paused) return false
        editDownloads { rows ->
            rows.map { if (it.id == id) it.copy(song = it.song.copy(localUri = uri), state = "已下载", percent = 100, savedBytes = size) else it }
        }
        true
    }
    internal fun managedLock(id: String): Mutex = managedLocks.computeIfAbsent(id) { Mutex() }
    /**
     * The permit is taken before the per-id lock. The id is in preparing only while block runs and
     * is removed even when block throws or is cancelled.
     */
    internal suspend fun <T> managedSlot(id: String, block: suspend () -> T): T =
        downloadSlots.withPermit { managedLock(id).withLock { preparing.add(id); try { block() } finally { preparing.remove(id) } } }
    internal fun partFile(id: String): File {
        // Rejects any id not shaped like a UUID string, so the id cannot add path separators to
        // the file name.
        require(id.matches(Regex("[a-f0-9-]{36}")))
        return File(File(app.filesDir, "download_parts").also(File::mkdirs), "$id.part")
    }

    /**
     * With recheckAll, finished and already cleared rows are queried again, and successful
     * downloads have their file opened to check it is readable.
     */
    suspend fun refreshDownloadsNow(recheckAll: Boolean = false) = refreshLock.withLock {
        // Selects rows with a DownloadManager id that are unfinished, still awaiting a server
        // receipt, or have no saved byte count.
        downloads.value.filter { it.managerId > 0L && (recheckAll || it.state != "已下载" || (it.serverId.isNotBlank() && !it.serverCleared) || it.savedBytes == 0L) }.forEach { item ->
            val update = withContext(Dispatchers.IO) { deviceDownload(item, recheckAll) } ?: return@forEach
            // Writes only when something visible changed, so an idle poll does not rewrite
            // preferences every 1.2 seconds.
            if (item.state != update.state || item.percent != update.percent || update.uri.isNotBlank() && item.song.localUri != update.uri || update.state == "已下载" && item.savedBytes != update.bytes) this@MusicLibrary.update(item.id) {
                val saved = when {
                    update.state == "已下载" -> update.bytes.coerceAtLeast(0L)
                    update.state == "文件已移除" -> 0L
                    else -> it.savedBytes
                }
                val song = when {
                    update.uri.isNotBlank() -> it.song.copy(localUri = update.uri)
                    update.state == "文件已移除" -> it.song.copy(localUri = "")
                    else -> it.song
                }
                // For example, a failed download drops to managerId 0, which makes canRetry true
                // and lets download() start it again.
                val keepId = update.state !in setOf("保存暂未完成，点击继续", "手机空间不足，清理后可继续", "文件已移除")
                it.copy(song = song, managerId = if (keepId) it.managerId else 0L, state = update.state, percent = update.percent, savedBytes = saved)
            }
            // A receipt is sent only when the saved size equals the expected size and the owning
            // account is logged in.
            if (update.state == "已下载" && update.uri.isNotBlank() && item.serverId.isNotBlank() && !item.serverCleared && item.expectedBytes > 0 && update.bytes == item.expectedBytes && api.session.loggedIn.value && api.session.username == item.ownerAccount) {
                val now = SystemClock.elapsedRealtime()
                // Throttle example: an attempt at 100000 ms blocks further attempts until 130000
                // ms, whether or not it succeeds.
                if (now >= (nextReceiptAttempt[item.id] ?: 0L)) {
                    nextReceiptAttempt[item.id] = now + 30_000
                    // sizeMatches opens the file, so a URI that is gone or unreadable blocks the
                    // receipt.
                    val readable = withContext(Dispatchers.IO) { sizeMatches(update.uri, item.expectedBytes) }
                    if (readable && confirmReceipt(item)) {
                        this@MusicLibrary.update(item.id) { it.copy(serverCleared = true) }
                        nextReceiptAttempt.remove(item.id)
                    }
                }
            }
        }
        // Managed finished rows are checked on every pass until the server clears them; with
        // recheckAll, all of them are checked.
        downloads.value.filter { it.managed && it.state == "已下载" && (recheckAll || !it.serverCleared) }.forEach { item ->
            val readable = withContext(Dispatchers.IO) { sizeMatches(item.song.localUri, item.expectedBytes) }
            if (!readable) {
                // The row is also paused, which keeps canRetry false until the user resumes it.
                work.cancelUniqueWork("music-download:${item.id}")
                this@MusicLibrary.update(item.id) {
                    it.copy(song = it.song.copy(localUri = ""), state = "文件已移除", savedBytes = 0L, paused = true)
                }
            } else if (!item.serverCleared && item.ownerAccount == api.session.username && api.session.loggedIn.value) {
                val now = SystemClock.elapsedRealtime()
                if (now >= (nextReceiptAttempt[item.id] ?: 0L)) {
                    nextReceiptAttempt[item.id] = now + 30_000
                    if (confirmReceipt(item)) this@MusicLibrary.update(item.id) { it.copy(serverCleared = true) }
                }
            }
        }
    }

    // Failures other than cancellation count as an unconfirmed receipt
    private suspend fun confirmReceipt(item: SavedDownload) = try {
        // CancellationException is rethrown so that cancelling the pass propagates instead of
        // being counted as a failed receipt.
        api.confirmDownload(item.serverId, item.expectedBytes, item.ownerAccount)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /**
     * Any exception from the query or a column lookup yields null.
     */
    private fun deviceDownload(item: SavedDownload, recheckAll: Boolean): DeviceDownload? = runCatching {
        manager.query(DownloadManager.Query().setFilterById(item.managerId)).use { cursor ->
            if (!cursor.moveToFirst()) return@use DeviceDownload("文件已移除", 0)
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // For example, 3,000,000 of 12,000,000 bytes gives 25; an unknown total of -1 gives 0.
            val percent = if (total > 0) (current * 100 / total).toInt() else 0
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> manager.getUriForDownloadedFile(item.managerId)?.toString().orEmpty().let { uri ->
                    if (uri.isBlank()) DeviceDownload("文件已移除", 0)
                    else if (!recheckAll || fileReadable(uri)) DeviceDownload("已下载", 100, uri, current)
                    else DeviceDownload("文件已移除", 0)
                }
                // DownloadManager's paused status covers waiting for a network or for a retry.
                DownloadManager.STATUS_PAUSED -> DeviceDownload("等待网络", percent)
                DownloadManager.STATUS_FAILED -> {
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    DeviceDownload(
                        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) "手机空间不足，清理后可继续"
                        else "保存暂未完成，点击继续", 0
                    )
                }
                else -> DeviceDownload("正在保存到手机", percent)
            }
        }
    }.getOrNull()

    private fun fileReadable(uri: String): Boolean = runCatching {
        // A null descriptor or any exception counts as unreadable.
        app.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { true } ?: false
    }.getOrDefault(false)

    // An unknown size (negative) is accepted as a match
    private fun sizeMatches(uri: String, expected: Long): Boolean = runCatching {
        // A null descriptor or an exception gives false, so a missing file reports a mismatch.
        app.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { descriptor ->
            descriptor.statSize < 0 || descriptor.statSize == expected
        } ?: false
    }.getOrDefault(false)

    fun isPreparing(id: String) = preparing.contains(id)

    /**
     * A row can be retried only if it has no DownloadManager id, is not finished or paused, is not
     * in a waiting state and is not being prepared.
     */
    fun canRetry(row: SavedDownload) = row.managerId == 0L && row.state != "已下载" &&
        !row.paused && row.state !in setOf("排队中", "等待 Wi-Fi", "等待原账号登录", "等待网络，稍后自动继续") && !isPreparing(row.id)

    fun clearProblemRecords(): Int {
        // The ids are collected once, so rows changed by cancelDownload do not change which rows
        // are cleared.
        val ids = downloads.value.filter(::canRetry).map { it.id }.toSet()
        // Managed rows go through cancelDownload so that their job is stopped and their part file
        // deleted.
        downloads.value.filter { it.id in ids && it.managed }.forEach { cancelDownload(it.id) }
        editDownloads { rows -> rows.filterNot { it.id in ids } }
        return ids.size
    }

    /**
     * Returns false if the row is unfinished, being prepared, or its file could not be removed; a
     * missing row counts as removed.
     */
    suspend fun removeDownload(id: String): Boolean = refreshLock.withLock {
        val item = downloads.value.firstOrNull { it.id == id } ?: return true
        if (isPreparing(id) || item.state != "已下载") return false
        if (item.serverId.isNotBlank() && !item.serverCleared && item.expectedBytes > 0 &&
            item.savedBytes == item.expectedBytes && api.session.loggedIn.value &&
            api.session.username == item.ownerAccount
        ) confirmReceipt(item)
        val removed = withContext(Dispatchers.IO) { removeFile(item) }
        // If the file stays, the row is kept so that it can be removed again later.
        if (!removed) return false
        editDownloads { rows -> rows.filterNot { it.id == id } }
        forgetImported(item.song.localUri)
        nextReceiptAttempt.remove(id)
        return true
    }

    /**
     * Drops the URI from imported and favorites. The read permission is released only when no
     * download row still uses that URI.
     */
    fun forgetImported(uri: String) {
        if (uri.isBlank()) return
        imported.value = imported.value.filterNot { it.localUri == uri }
        save("imported", imported.value.map { it.json() })
        favorites.value = favorites.value.filterNot { it.localUri == uri }
        save("favorites", favorites.value.map { it.json() })
        if (downloads.value.any { it.song.localUri == uri }) return
        // Failures to release the permission are ignored.
        runCatching {
            app.contentResolver.releasePersistableUriPermission(
                Uri.parse(uri), android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    companion object {
        @Volatile
        private var instance: MusicLibrary? = null
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: MusicLibrary(context).also { instance = it }
        }
    }

    /**
     * The result of one DownloadManager query; uri and bytes are filled only for a successful
     * download.
     */
    private data class DeviceDownload(
        val state: String,
        val percent: Int,
        val uri: String = "",
        val bytes: Long = 0
    )
}
