/*
 * Clears the showLegacy flag, then asks the view model to play the chosen song.
 */
package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

class LibraryPlayClick(private val vm: MusicViewModel, private val song: Song, private val showLegacy: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLegacy.value = false
        vm.play(song)
    }
}
