/*
 * Runs one download job for the library row identified by id. It skips missing or paused rows,
 * resumes any partial file from its current length and streams the server audio into it while
 * saving progress. It then checks size and SHA-256, publishes the file, commits its URI to the
 * library and sends a receipt. guard() is called between steps and before each read, and row() is
 * re-read each time instead of cached, so changes made elsewhere are seen mid-run. Each exception
 * is mapped to a row state and to a WorkManager success or retry.
 */
package cn.velvofen.lsmusic

import android.net.Uri
import androidx.work.ListenableWorker
import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

internal suspend fun MusicDownloadWorker.runDownload(scope: CoroutineScope): ListenableWorker.Result {
    var activeUri: Uri? = null
    var failure: Exception? = null
    return try {
        // A missing or paused row ends with success, so this work is not scheduled again.
        if (row() == null || row()?.paused == true) return ListenableWorker.Result.success()
        guard()
        setForeground(getForegroundInfo())
        // A row already in 已下载 only needs its receipt; retry is returned until serverCleared is
        // set, so the receipt is attempted again.
        if (row()?.state == "已下载") {
            receipt()
            return if (row()?.serverCleared == true) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
        }
        val audio = prepare()
        guard()
        val partial = library.partFile(id)
        val hadPartial = partial.exists()
        if (hadPartial && (audio.optString("sha256") != row()?.serverHash || partial.length() > audio.optLong("downloaded"))
        ) partial.delete()
        library.update(id) {
            it.copy(
                serverHash = audio.optString("sha256"),
                song = it.song.copy(extension = audio.optString(
                        "ext",
                        it.song.extension
                    )),
                expectedBytes = audio.optLong("downloaded")
            )
        }
        // The row is re-read after the update, and a row deleted meanwhile is treated as
        // cancellation.
        val task = row() ?: throw CancellationException()
        // A failing require throws IllegalArgumentException, which reaches the generic handler and
        // its attempt counter.
        require(task.expectedBytes > 0 && Regex("[a-f0-9]{64}").matches(task.serverHash))
        var done = if (partial.exists()) partial.length() else 0L
        if (done < task.expectedBytes) {
            val connection = api.downloadFile(task.serverId, done, task.ownerAccount)
            try {
                // done becomes whatever DownloadChecks.offset derives from the status and
                // Content-Range. setLength then cuts the file to that offset, so writing continues
                // exactly there.
                done = DownloadChecks.offset(
                    requested = done,
                    status = connection.responseCode,
                    range = connection.getHeaderField("Content-Range"),
                    total = task.expectedBytes
                )
                RandomAccessFile(partial, "rw").use { file ->
                    file.setLength(done)
                    file.seek(done)
                    var last = 0L
                    connection.inputStream.use { stream ->
                        val buffer = ByteArray(262144)
                        // 每次读取前先检查是否仍允许继续下载
                        while (true) {
                            guard()
                            val read = stream.read(buffer)
                            if (read < 0) break
                            file.write(buffer, 0, read)
                            done += read
                            // Progress is saved at most every 500 ms, and because last starts at 0
                            // the first chunk saves at once. For 5,000,000 of 20,000,000 bytes,
                            // percent is 25.
                            if (System.currentTimeMillis() - last > 500) {
                                library.update(id) {
                                    it.copy(
                                        state = "正在保存到手机",
                                        percent = (done * 100 / task.expectedBytes).coerceIn(
                                            0,
                                            100
                                        ).toInt()
                                    )
                                }
                                last = System.currentTimeMillis()
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
        guard()
        // 只允许服务器文件大小和 SHA-256 同时匹配的音频被发布。
        if (partial.length() != task.expectedBytes || DownloadChecks.sha(
                partial
            ) != task.serverHash
        ) {
            // The rejected partial is deleted so the next attempt starts from zero instead of
            // resuming bad bytes.
            partial.delete()
            throw IOException("audio_integrity")
        }
        val uri = publish(partial, task)
        // The URI is recorded so any failure before the commit removes the published copy; it is
        // cleared after a successful commit so the copy is kept.
        activeUri = uri
        guard()
        // A false commit is treated as cancellation, which discards the published URI.
        if (!library.commitManaged(id, uri.toString(), task.expectedBytes)) throw CancellationException()
        activeUri = null
        partial.delete()
        // Lyric failures are swallowed by runCatching and do not change the result.
        scope.runCatching { api.lyric(task.song) }
        receipt()
        if (row()?.serverCleared == true) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    } catch (e: CancellationException) {
        // This also catches coroutine cancellation, since the kotlinx CancellationException
        // aliases this class; it is rethrown after cleanup.
        activeUri?.let { discardPublished(it) }
        if (row()?.paused == true) library.update(id) {
            it.copy(
                state = "已暂停"
            )
        }
        throw e
    } catch (_: MusicDownloadWorker.Unavailable) {
        // serverId is cleared and success is returned, so this work is not retried.
        library.update(id) {
            it.copy(
                serverId = "",
                state = "这首歌暂时不可用，点击重新准备"
            )
        }
        ListenableWorker.Result.success()
    } catch (_: MusicDownloadWorker.WaitSpace) {
        library.update(id) { it.copy(state = "手机空间不足，清理后可继续") }
        ListenableWorker.Result.success()
    } catch (_: MusicDownloadWorker.LocalMissing) {
        library.update(id) {
            it.copy(
                song = it.song.copy(localUri = ""),
                state = "文件已移除",
                savedBytes = 0L,
                serverCleared = true
            )
        }
        ListenableWorker.Result.success()
    } catch (_: MusicDownloadWorker.WaitWifi) {
        // A finished row waiting only for its receipt stays 已下载.
        activeUri?.let { discardPublished(it) }
        library.update(id) { if (it.state == "已下载") it else it.copy(state = "等待 Wi-Fi") }
        ListenableWorker.Result.retry()
    } catch (_: MusicDownloadWorker.WaitLogin) {
        activeUri?.let { discardPublished(it) }
        library.update(id) { if (it.state == "已下载") it else it.copy(state = "等待原账号登录") }
        ListenableWorker.Result.retry()
    } catch (error: Exception) {
        // Unmapped errors are kept in failure and yield null, which sends control to the fallback
        // inside let.
        failure = error
        null
    }.let { terminal ->
        terminal ?: run {
            activeUri?.let { discardPublished(it) }
            // runAttemptCount starts at 0, so runs 0 to 3 retry and the fifth run stops with
            // success; a 已下载 row keeps its state.
            if (row()?.state == "已下载") return@let if (runAttemptCount < 4) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
            // A 404 ApiFailure clears serverId, yet retry still follows while attempts remain.
            if ((failure as? ApiFailure)?.status == 404) library.update(id) {
                it.copy(
                    serverId = ""
                )
            }
            library.update(id) {
                it.copy(
                    state = if (runAttemptCount < 4) "等待网络，稍后自动继续" else "暂时未准备完成，点击重试"
                )
            }
            if (runAttemptCount < 4) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
        }
    }
}
