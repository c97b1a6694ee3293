/*
 * Maps a list index to contentType of items[index], so the type comes from the song and not from
 * its position.
 */
package cn.velvofen.lsmusic

internal class SongListContentType(private val contentType: (Song) -> Any?, private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
