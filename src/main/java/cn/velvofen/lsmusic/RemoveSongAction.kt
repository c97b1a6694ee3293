/*
 * Click callback that only stores song into the shared removal state; nothing is deleted here.
 */
package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

internal class RemoveSongAction(private val song: Song, private val removal: MutableState<Song?>) : () -> Unit { override fun invoke() { removal.value = song } }
