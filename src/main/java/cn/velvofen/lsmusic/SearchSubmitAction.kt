/*
 * Submit handler that hides the soft keyboard when one is present, then runs a search for the text
 * captured at construction.
 */
package cn.velvofen.lsmusic

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchSubmitAction(
    private val keyboard: SoftwareKeyboardController?,
    private val vm: MusicViewModel,
    private val text: String
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        vm.search(text)
    }
}
