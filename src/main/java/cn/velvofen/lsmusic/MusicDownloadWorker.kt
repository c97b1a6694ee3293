/*
 * Runs one queued music download as a foreground WorkManager job, keyed by the download_id input
 * and tracked through the matching row in the shared MusicLibrary downloads list. doWork hands the
 * work to the library's managedSlot, which runs runDownload. The internal helpers ask the server
 * to prepare a file and stream its progress into the row, copy a finished temp file into public
 * Downloads, confirm the saved copy with the server, and delete a published file. guard is called
 * between steps and inside the copy loop, so a removed or paused row, a changed login or a
 * disallowed network ends the work with a specific exception.
 */
package cn.velvofen.lsmusic

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MusicDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    internal val library = MusicLibrary.get(context)
    internal val api = NativeApi(context)
    /**
     * Empty when the input has no download_id; doWork then succeeds at once without touching the
     * library.
     */
    internal val id = inputData.getString("download_id").orEmpty()

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("music-downloads", "音乐下载", NotificationManager.IMPORTANCE_LOW),
        )
        val openIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, "music-downloads")
            .setSmallIcon(R.drawable.n_download)
            .setContentTitle(row()?.song?.title ?: "音乐下载")
            .setContentText("正在准备或保存音乐，可在 App 中暂停与取消")
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // The mask keeps the hash within 0..32767, so ids fall in 10000..42767 and are never
        // negative. For example, a hash of -1 masks to 32767 and gives 42767. Two downloads whose
        // masked hashes collide share a notification id.
        val notificationId = (id.hashCode() and 0x7fff) + 10_000
        // From Q on, the data sync foreground type is passed explicitly. Older releases use the
        // overload without a type.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(notificationId, notification)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (id.isBlank()) return@withContext Result.success()
        library.managedSlot(id) { runDownload(this) }
    }

    internal fun row() = library.downloads.value.firstOrNull { it.id == id }

    internal suspend fun prepare(): JSONObject {
        // A row missing from the library means the download was removed, so preparation ends as a
        // cancellation.
        val existing = row() ?: throw CancellationException()
        if (existing.serverId.isNotBlank()) {
            try {
                // A reused server job whose stream ends without a finished report returns null
                // here. The code then falls through and creates a fresh server job.
                preparationProgress(existing.serverId)?.let { return it }
            } catch (error: ApiFailure) {
                if (error.status != 404) throw error
                // 404：旧的服务端任务已不存在，重新创建服务端准备。
            }
        }
        guard()
        // The track is resolved again to get a current token. An empty result is reported as
        // Unavailable.
        val song = api.resolveTracks(listOf(existing.song.trackId)).firstOrNull() ?: throw Unavailable()
        // Cover fetch failures are ignored and do not stop preparation.
        runCatching { api.cover(song) }
        val serverId = api.createDownload(song.token)
        // The new serverId is stored before streaming, so a later retry reaches the reuse branch
        // above with this id.
        library.update(id) {
            it.copy(song = song, serverId = serverId)
        }
        return preparationProgress(serverId) ?: throw IOException("progress_interrupted")
    }

    private suspend fun preparationProgress(serverId: String): JSONObject? {
        // Passed to handleProgress with every report. Whatever it stores is this method's result.
        val finished = Ref.ObjectRef<JSONObject?>()
        api.downloadProgress(serverId) {
            handleProgress(it, finished)
            val total = it.optLong("totalBytes")
            // Scales server progress so that 0.82 reads as complete. For example, 0.41 becomes
            // 0.5, which is 50 percent. Any value at or above 0.82 clamps to 100.
            val progress = (it.optDouble("progress") / 0.82).toFloat().coerceIn(0f, 1f)
            library.update(id) {
                it.copy(
                    expectedBytes = if (total > 0) total else it.expectedBytes,
                    percent = (progress * 100).toInt(),
                )
            }
        }
        // Holds the unreleased "done" report, or null if the stream produced none.
        return finished.element
    }

    internal suspend fun receipt() {
        val task = row() ?: return
        // Nothing to confirm once the server copy is cleared or nothing has been saved locally.
        if (task.serverCleared || task.song.localUri.isBlank()) return
        // Counts as a match when the size is unknown (negative statSize) or equals expectedBytes.
        // A null descriptor or a failure to open counts as missing.
        val localMatches = runCatching {
            applicationContext.contentResolver.openFileDescriptor(Uri.parse(task.song.localUri), "r")?.use {
                it.statSize < 0 || it.statSize == task.expectedBytes
            } ?: false
        }.getOrDefault(false)
        if (!localMatches) throw LocalMissing()
        // Only a true reply marks the row cleared. A false reply leaves it for a later call.
        if (api.confirmDownload(task.serverId, task.expectedBytes, task.ownerAccount)) {
            library.update(id) { it.copy(serverCleared = true) }
        }
    }

    internal suspend fun publish(temp: File, task: SavedDownload): Uri {
        // Compares free space under the app's files directory with the temp file size.
        if (applicationContext.filesDir.usableSpace < temp.length()) throw WaitSpace()
        // ".FLAC" becomes "flac", and an extension with no letters or digits falls back to "mp3".
        val extension = task.song.extension.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")
            .take(8)
            .ifBlank { "mp3" }
        // Characters not allowed in file names, and control characters, become underscores, and
        // the label is capped at 100 characters.
        val label = "${task.song.artist} - ${task.song.title}".replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(100)
        // The first eight characters of the download id keep two saves of the same song from
        // sharing a name.
        val display = "$label - ${id.take(8)}.$extension"

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val directory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "LS Music",
            ).also { it.mkdirs() }
            val destination = File(directory, display)
            try {
                destination.outputStream().use { output -> copyPart(temp, output) }
                guard()
            } catch (error: Exception) {
                // Removes the partial file on any failure, including a stop raised by guard.
                destination.delete()
                throw error
            }
            return Uri.fromFile(destination)
        }

        val resolver = applicationContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, display)
            // Any extension other than flac, m4a or mp4 is labelled audio/mpeg.
            put(MediaStore.Downloads.MIME_TYPE, when (extension) {
                "flac" -> "audio/flac"
                "m4a", "mp4" -> "audio/mp4"
                else -> "audio/mpeg"
            })
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/LS Music")
            // The entry stays pending while it is written and is only cleared after the copy
            // succeeds.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("no_download_destination")
        try {
            // A null stream raises an exception here, which the catch handles by deleting the
            // inserted entry.
            resolver.openOutputStream(uri, "w")!!.use { output -> copyPart(temp, output) }
            guard()
        } catch (error: Exception) {
            resolver.delete(uri, null, null)
            throw error
        }
        try {
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                null,
                null,
            )
        } catch (error: Exception) {
            // An entry that cannot leave the pending state is removed rather than left behind.
            resolver.delete(uri, null, null)
            throw error
        }
        return uri
    }

    private suspend fun copyPart(temp: File, output: OutputStream) {
        temp.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                // Checked before every chunk, so a 10 MiB file is checked about 40 times and a
                // pause takes effect mid-copy.
                guard()
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            }
        }
    }

    internal fun discardPublished(uri: Uri) {
        runCatching {
            // File URIs come from the pre-Q path and content URIs from MediaStore. Any error while
            // deleting is swallowed.
            if (uri.scheme == "file") File(requireNotNull(uri.path)).delete()
            else applicationContext.contentResolver.delete(uri, null, null)
        }
    }

    internal suspend fun guard() {
        coroutineContext.ensureActive()
        // A removed row and a paused row both end as cancellation. A changed or logged-out account
        // ends as WaitLogin, and a disallowed network as WaitWifi, checked in that order.
        val task = row() ?: throw CancellationException()
        if (task.paused) throw CancellationException()
        if (api.session.username != task.ownerAccount || !api.session.loggedIn.value) throw WaitLogin()
        if (!availableWifi()) throw WaitWifi()
    }

    private fun availableWifi(): Boolean {
        // With wifiOnly off, every network is accepted.
        if (!library.wifiOnly.value) return true
        val manager = applicationContext.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // An unmetered connection is required first. An unmetered network that is neither Wi-Fi
        // nor VPN, such as Ethernet, is then rejected.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        // 通过 VPN 时，底层须有已验证的 Wi-Fi 网络
        return manager.allNetworks.any { network ->
            val other = manager.getNetworkCapabilities(network) ?: return@any false
            other.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                other.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * These carry no data, so callers tell the outcomes apart only by type.
     */
    internal class Unavailable : Exception()
    internal class WaitLogin : Exception()
    internal class WaitWifi : Exception()
    internal class WaitSpace : Exception()
    internal class LocalMissing : Exception()
}
