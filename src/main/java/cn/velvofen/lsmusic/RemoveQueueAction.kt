/*
 * Action that calls removeQueue on the view model with its fixed index.
 */
package cn.velvofen.lsmusic

internal class RemoveQueueAction(
    private val vm: MusicViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.removeQueue(index)
    }
}
