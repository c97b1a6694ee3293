/*
 * Checks resumed download responses and computes a file's SHA-256 digest as lowercase hex.
 */
package cn.velvofen.lsmusic

import java.io.File
import java.security.MessageDigest

object DownloadChecks {
    /**
     * Status 200 means a full body, so writing starts at 0; otherwise only 206 with a range such
     * as "bytes 500-999/1000" matching requested 500 and total 1000 returns 500, and anything else
     * makes require throw.
     */
    fun offset(requested: Long, status: Int, range: String?, total: Long): Long {
        if (status == 200) return 0L
        val parsed = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(range ?: "")
        require(status == 206 && parsed != null && parsed.groupValues[1].toLong() == requested &&
            parsed.groupValues[3].toLong() == total) { "invalid_resume_range" }
        return requested
    }

    fun sha(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff keeps negative bytes as two hex digits.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
