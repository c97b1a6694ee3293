/*
 * No-argument callback that asks the view model to open one fixed category.
 */
package cn.velvofen.lsmusic

internal class HomeCategoryOpenAction(
    private val vm: MusicViewModel,
    private val category: MusicCategory,
) : () -> Unit {
    override fun invoke() {
        vm.openCategory(category)
    }
}
