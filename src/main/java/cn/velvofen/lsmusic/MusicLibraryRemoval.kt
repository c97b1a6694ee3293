/*
 * Deletes a saved download's audio and reports whether it is gone. Managed file URIs are deleted
 * only inside the public Downloads "LS Music" folder, other managed URIs go through the content
 * resolver, and the rest go through the download manager. Any exception gives false, except
 * FileNotFoundException, which counts as removed.
 */
package cn.velvofen.lsmusic

import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileNotFoundException

internal suspend fun MusicLibrary.removeFile(download: SavedDownload): Boolean = runCatching {
    if (download.managed) {
        val uri = Uri.parse(download.song.localUri)
        if (uri.scheme == "file") {
            return@runCatching uri.path?.let { path ->
                val file = File(path).canonicalFile
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "LS Music"
                ).canonicalFile
                // The file must sit directly in that folder and have the first 8 characters of the
                // id in its name; a file that is already missing counts as deleted.
                file.parentFile == directory &&
                    file.name.contains(download.id.take(8)) &&
                    (!file.exists() || file.delete())
            } == true
        }
        return@runCatching app.contentResolver.delete(uri, null, null) > 0
    }
    // A non-positive manager id is never sent to the manager and reports false.
    if (download.managerId <= 0L) return@runCatching false
    if (manager.remove(download.managerId) > 0) return@runCatching true
    // The manager removed nothing; the row only counts as removed if its file can't be opened.
    app.contentResolver.openFileDescriptor(Uri.parse(download.song.localUri), "r")?.use { false } ?: true
}.recoverCatching { it is FileNotFoundException }.getOrDefault(false)
