/*
 * Click callback that calls model.play with song and the visible list.
 */
package cn.velvofen.lsmusic

internal class PlaySongAction(private val model: MusicViewModel, private val song: Song, private val visible: List<Song>) : () -> Unit { override fun invoke() { model.play(song, visible) } }
