/*
 * Action that calls queuePlay on the view model with its fixed index.
 */
package cn.velvofen.lsmusic

internal class QueuePlayAction(
    private val vm: MusicViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.queuePlay(index)
    }
}
