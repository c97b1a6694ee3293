package cn.velvofen.lsmusic

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun readPin(state: MutableState<String>): String { return state.value }

private fun readConfirmPin(state: MutableState<String>): String { return state.value }

private fun readFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMessage(state: MutableState<String>): String { return state.value }

@Composable
private fun pinLabel(model: MusicViewModel, accountMode: MutableState<Boolean>) {
    Text(
        text = when {
            readFlag(accountMode) -> "账号登录密码"
            // Account mode takes precedence; otherwise an existing PIN or child mode asks for the
            // parent PIN.
            model.hasParentPin || model.childMode -> "家长 PIN"
            else -> "设置 4–8 位数字 PIN"
        }
    )
}

/**
 * Each failed check sets an error and returns before switchChild, so the model is only called with
 * input that passed.
 */
private fun confirmPin(
    model: MusicViewModel,
    pinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    errorState: MutableState<String>,
    accountMode: MutableState<Boolean>
) {
    val pin = readPin(pinState)
    // A new PIN must be entered twice unless one already exists or child mode is on
    if (!model.childMode && !model.hasParentPin && pin != readConfirmPin(confirmPinState)) {
        setPinError(errorState, "两次 PIN 不一致")
        return
    }
    // Account mode skips the digit rule, so any password text is passed through; otherwise "1234"
    // passes while "123" or "12a4" is rejected.
    if (!readFlag(accountMode) && !pin.matches(Regex("[0-9]{4,8}"))) {
        setPinError(errorState, "请输入 4–8 位数字 PIN")
        return
    }
    model.switchChild(pin, readFlag(accountMode))
}

private fun readName(state: MutableState<String>): String { return state.value }

@Composable
private fun playlistSaveButton(model: MusicViewModel, playNameState: MutableState<String>) {
    // A name of only spaces keeps saving disabled; the saved name is trimmed, so "  Mix " becomes
    // "Mix".
    val enabled = !readName(playNameState).isBlank()
    val onSave: () -> Unit = { savePlaylist(model, playNameState) }
    TextButton(onClick = onSave, enabled = enabled) { Text("保存") }
}

private fun savePlaylist(model: MusicViewModel, playNameState: MutableState<String>) {
    model.savePlaylistName(readName(playNameState).trim())
}

internal fun readSelectedKeys(state: MutableState<Set<String>>): Set<String> { return state.value }

// Falls back to the song's key when it has no track id
internal fun songKey(song: Song) = song.trackId.ifBlank { song.key }
