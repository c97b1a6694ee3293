/*
 * Flips whether the song's key is in the selected set, assigning a new set on each call.
 */
package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

internal class ToggleSongSelectionAction(private val song: Song, private val selected: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        selected.value = if (selected.value.contains(songKey(song))) selected.value - songKey(song) else selected.value + songKey(song)
    }
}
