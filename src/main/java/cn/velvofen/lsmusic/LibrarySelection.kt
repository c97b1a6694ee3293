/*
 * Search, sort, download-stage and display-formatting helpers for library lists. select keeps the
 * rows whose song passes matches, which compares NFKC-normalised lowercase text, then sorts them
 * with a primary-strength Chinese collator unless the sort is ADDED, which keeps input order.
 * stage maps a saved download to a filter bucket, while shareText and bytes build user-facing
 * strings.
 */
package cn.velvofen.lsmusic

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

internal object LibrarySelection {
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT)

    fun matches(song: Song, query: String): Boolean {
        val fields = listOf(song.title, song.artist, song.album).map(::normalize)
        val terms = normalize(query).trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // A blank query yields no terms and matches every song; for "lo fi", "lo" and "fi" must
        // each appear in some field, not necessarily the same one.
        return terms.isEmpty() || terms.all { term -> fields.any { it.contains(term) } }
    }

    fun <T> select(rows: List<T>, query: String, sort: MusicSort, song: (T) -> Song): List<T> {
        val filtered = rows.filter { matches(song(it), query) }
        if (sort == MusicSort.ADDED) return filtered
        val collator = Collator.getInstance(Locale.CHINA).apply { strength = Collator.PRIMARY }
        return filtered.sortedWith { a, b ->
            val x = song(a)
            val y = song(b)
            val left = if (sort == MusicSort.ARTIST) x.artist else x.title
            val right = if (sort == MusicSort.ARTIST) y.artist else y.title
            // Equal artists fall back to title; under TITLE the fallback just repeats the same
            // comparison.
            collator.compare(left, right).takeIf { it != 0 } ?: collator.compare(x.title, y.title)
        }
    }

    fun stage(row: SavedDownload, preparing: Boolean): DownloadFilter = when {
        row.state == "已下载" && row.song.isLocal -> DownloadFilter.READY
        preparing || row.managerId > 0 ||
            (row.managed && !row.paused && row.state in listOf("排队中", "等待 Wi-Fi", "等待原账号登录", "等待网络，稍后自动继续")) -> DownloadFilter.ACTIVE
        else -> DownloadFilter.WAITING
    }

    fun shareText(song: Song): String = buildString {
        append("我在 LS Music 听《").append(song.title).append("》")
        if (song.artist.isNotBlank()) append(" · ").append(song.artist)
        if (song.album.isNotBlank()) append("\n专辑：").append(song.album)
        append("\nhttps://music.example/install/")
    }

    fun bytes(value: Long): String = when {
        value <= 0 -> "0 MB"
        value < 1024 * 1024 -> "%.0f KB".format(Locale.CHINA, value / 1024.0)
        value < 1024 * 1024 * 1024 -> "%.1f MB".format(Locale.CHINA, value / (1024.0 * 1024.0))
        else -> "%.2f GB".format(Locale.CHINA, value / (1024.0 * 1024.0 * 1024.0))
    }
}
