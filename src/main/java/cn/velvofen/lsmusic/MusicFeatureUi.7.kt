package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

// This file holds part of the MusicFeatureUi top-level functions. It contains small helpers
// that read and write the state used by the feature dialogs, the cloud lists and the cloud
// playlist screen, plus the delete-playlist confirmation action.
private fun readDeleteConfirm(state: MutableState<Boolean>): Boolean = state.value
private fun writeDeleteConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun confirmDeletePlaylist(model: MusicViewModel, playlist: CloudPlaylist, state: MutableState<Boolean>): Unit {
    // The dialog is dismissed before the delete runs, so it stays closed even if deletePlaylist
    // throws.
    writeDeleteConfirm(state, false)
    model.deletePlaylist(playlist)
}

private fun setFirstText(state: MutableState<String>, value: String) { state.value = value }
private fun setSecondText(state: MutableState<String>, value: String) { state.value = value }
private fun setThirdText(state: MutableState<String>, value: String) { state.value = value }
private fun setFourthText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Callers pass a whole new set; changing the current set in place would leave state.value as the
 * same object.
 */
internal fun setSelectionState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
