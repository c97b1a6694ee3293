/*
 * Reads a lyric file from a content URI into one UTF-8 string, copying it in buffer-sized chunks.
 */
package cn.velvofen.lsmusic

import android.net.Uri

import java.io.ByteArrayOutputStream

/**
 * If the resolver gives a null stream, this throws an exception with the message empty_lyric.
 */
suspend fun MusicViewModel.readLyricText(uri: Uri): String =
    getApplication<android.app.Application>().contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Lyric files are limited to 2 MiB.
            require(output.size() + read <= 2 * 1024 * 1024)
            output.write(buffer, 0, read)
        }
        // The bytes are decoded only once, at the end, so a multibyte character split between
        // chunks still decodes correctly.
        output.toString(Charsets.UTF_8.name())
    } ?: throw Exception("empty_lyric")
