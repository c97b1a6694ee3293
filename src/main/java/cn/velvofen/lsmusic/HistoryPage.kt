/*
 * A page of history entries together with play and download counts.
 */
package cn.velvofen.lsmusic

internal data class HistoryPage(
    val items: List<HistoryItem>,
    val playCount: Int,
    val downloadCount: Int
)
