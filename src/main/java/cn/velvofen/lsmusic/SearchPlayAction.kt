/*
 * Click handler that hides the soft keyboard when one is present, then plays the song and passes
 * the view model's current search results along.
 */
package cn.velvofen.lsmusic

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchPlayAction(
    private val keyboard: SoftwareKeyboardController?,
    private val vm: MusicViewModel,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        vm.play(song, vm.searchResults)
    }
}
