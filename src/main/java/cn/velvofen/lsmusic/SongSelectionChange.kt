/*
 * Adds the song's key to the selected set when checked and removes it otherwise, assigning a new
 * set.
 */
package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

internal class SongSelectionChange(private val song: Song, private val selected: MutableState<Set<String>>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = if (checked) selected.value + songKey(song) else selected.value - songKey(song)
    }
}
