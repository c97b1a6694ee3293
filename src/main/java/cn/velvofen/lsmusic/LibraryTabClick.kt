/*
 * Selects a library tab; choosing tab index 3 also triggers a refresh.
 */
package cn.velvofen.lsmusic

class LibraryTabClick(private val vm: MusicViewModel, private val index: Int) : () -> Unit {
    override fun invoke() {
        vm.libraryTab = index
        if (index == 3) vm.refresh()
    }
}
