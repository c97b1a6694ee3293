package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeatureDialogs(vm: MusicViewModel, onBatchDownload: (List<Song>) -> Unit) {
    ListeningSuiteDialogs(vm)
    if (vm.playbackSettings) ModalBottomSheet({ vm.playbackSettings = false }, containerColor = panel) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text("播放设置", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("播放速度", color = muted, fontSize = 14.sp)
            // The highlight needs playbackSpeed to exactly equal one of these float values.
            for (row in listOf(listOf(0.75f, 1f, 1.25f), listOf(1.5f, 2f))) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { speed ->
                    Pill("${speed}×", vm.playbackSpeed == speed) {
                        vm.changePlaybackSpeed(speed)
                    }
                }
            }
            Text("播放模式", color = muted, fontSize = 14.sp)
            // 顺序、列表循环、单曲循环、随机彼此互斥；这里把两条独立开关编码成一组状态显示。
            val mode =
                if (vm.shuffle) 3 else when (vm.repeatMode) {
                    // Shuffle is checked first, so it wins over any repeatMode. repeatMode 1 shows
                    // as 单曲循环 (value 2) and 2 as 列表循环 (value 1).
                    1 -> 2
                    2 -> 1
                    else -> 0
                }
            for (row in listOf(
                listOf(0 to "顺序播放", 1 to "列表循环"),
                listOf(2 to "单曲循环", 3 to "随机播放")
            )) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (value, title) -> Pill(title, mode == value) { vm.setPlaybackMode(value) } }
            }
            Text("本机记住这些设置，下次打开继续沿用。", color = muted, fontSize = 12.sp)
        }
    }
    if (vm.sleepDialog) AlertDialog(
        onDismissRequest = { vm.sleepDialog = false },
        confirmButton = { TextButton({ vm.sleepDialog = false }) { Text("完成") } },
        title = { Text("睡眠定时") },
        text = { Column { Text(vm.sleepLabel, color = muted); listOf(15, 30, 60).forEach { minutes -> TextButton({ vm.setSleep(minutes) }) { Text("$minutes 分钟后停止") } }; TextButton({ vm.setSleep(-1) }) { Text("本首播完后停止") }; TextButton({ vm.setSleep(0) }) { Text("关闭定时") } } }
    )
    if (vm.parentDialog) {
        // These states live inside the if block. Closing the dialog drops them, so a reopened
        // dialog starts with empty fields and no error.
        var parentPin by remember { mutableStateOf("") }
        var newPin by remember { mutableStateOf("") }
        var forgotPin by remember { mutableStateOf(false) }
        var pinError by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!vm.parentBusy) vm.parentDialog = false },
            confirmButton = { TextButton(
                onClick = {
                    submitParentDialog(vm, parentPin, newPin, pinError, forgotPin) { parentPin = it }
                },
                enabled = !vm.parentBusy && parentPin.isNotBlank()
            ) { Text(when { vm.parentBusy -> "请稍候…"; vm.childMode -> "解锁"; else -> "开启" }) } },
            dismissButton = { TextButton({ vm.parentDialog = false }, enabled = !vm.parentBusy) { Text("取消") } },
            title = { Text(if (vm.childMode) "家长解锁" else "开启儿童模式") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    if (vm.childMode) "解锁后恢复完整音乐空间。"
                    else "仅展示中英文儿歌，隐藏搜索和个人音乐库。同一账号各设备同步，退出需家长 PIN。",
                    color = muted
                )
                // In reset mode, the account password may contain letters, so the full keyboard is
                // used. Any edit clears the local error.
                OutlinedTextField(parentPin, { parentPin = it; pinError = "" }, label = { parentPinLabel(vm, forgotPin) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = if (forgotPin) KeyboardType.Password else KeyboardType.NumberPassword))
                // A new PIN is asked for only when enabling child mode with no PIN stored yet.
                if (!vm.childMode && !vm.hasParentPin) {
                    OutlinedTextField(newPin, { newPin = it; pinError = "" }, label = { Text("设置 4–8 位家长 PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                }
                // The field is cleared on toggle so a PIN is never submitted as a password, or the
                // other way round.
                if (vm.childMode) TextButton({ forgotPin = !forgotPin; parentPin = "" }) {
                    Text(if (forgotPin) "改用家长 PIN" else "忘记 PIN？用账号密码重置")
                }
                // The local validation error is shown ahead of the view model's error.
                if (pinError.isNotBlank() || vm.parentError.isNotBlank()) {
                    Text(
                        pinError.ifBlank { vm.parentError },
                        color = coral,
                        fontSize = 12.sp
                    )
                }
            } }
        )
    }
    if (vm.playlistNameDialog) {
        // 新建复用同一个对话框；重命名时的初始名称绑定到具体歌单，避免两个操作互相覆盖或串值。
        var value by remember(vm.playlistRename?.id) { mutableStateOf(vm.playlistRename?.name.orEmpty()) }
        AlertDialog(
            onDismissRequest = { vm.playlistNameDialog = false },
            confirmButton = { playlistNameConfirm(vm, value) { value = it } },
            dismissButton = { TextButton({ vm.playlistNameDialog = false }) { Text("取消") } },
            title = { Text(if (vm.playlistRename == null) "新建云端歌单" else "重命名歌单") },
            text = { OutlinedTextField(value, { if (it.length <= 40) value = it }, label = { Text("歌单名称") }, singleLine = true) }
        )
    }
    vm.playlistPicker?.let { songs ->
        ModalBottomSheet({ vm.playlistPicker = null }, containerColor = panel) {
            Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 30.dp)) {
                Text("加入云端歌单", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("已选 ${songs.size} 首", color = muted, fontSize = 12.sp)
                // Clearing playlistRename first puts the shared dialog in create mode with an
                // empty name.
                TextButton({ vm.playlistRename = null; vm.playlistNameDialog = true }) { Text("＋ 新建云端歌单") }
                if (vm.cloudError.isNotBlank()) Text(vm.cloudError, color = coral)
                LazyColumn(Modifier.heightIn(max = 430.dp)) {
                    items(vm.cloudPlaylists, key = { it.id }) { playlist -> playlistPickerItem(playlist, vm, songs) }
                }
            }
        }
    }
    val batch = vm.batchSongs
    if (batch != null) {
        // 按曲目去重后最多保留 100 首。
        val batchCandidates = remember(batch) {
            // A blank trackId falls back to key, so those songs are deduplicated by key.
            // Deduplication runs before the cap, so the 100 are unique songs. The result is
            // recomputed only when the batch list changes.
            batch.distinctBy { song -> song.trackId.ifBlank { song.key } }.take(100)
        }
        // Only candidates whose availability is exactly "active" count as available. This is
        // recomputed on every recomposition.
        val available = batchCandidates.filter { it.availability == "active" }
        // Keyed on batch, so opening a new batch starts with nothing selected.
        var selectedBatchKeys by remember(batch) { mutableStateOf<Set<String>>(emptySet()) }
        ModalBottomSheet({ vm.batchSongs = null }, containerColor = panel) {
            batchSheetContent(batchCandidates, selectedBatchKeys, available, vm, onBatchDownload) { selectedBatchKeys = it }
        }
    }
}
