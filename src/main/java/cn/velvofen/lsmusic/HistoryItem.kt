/*
 * One history entry: a song plus its kind, status and time text.
 */
package cn.velvofen.lsmusic

data class HistoryItem(
    val id: Long,
    val song: Song,
    val kind: String,
    val status: String,
    val time: String
)
