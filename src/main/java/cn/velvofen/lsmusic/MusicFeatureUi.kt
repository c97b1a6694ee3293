/*
 * Builds the Compose screens and pop-ups for the music feature, all driven by one MusicViewModel.
 * Each composable reads view-model fields such as flags, nullable lists, error strings and loading
 * states to decide what to show. User actions either flip those fields directly to open or close a
 * dialog or sheet, or call view-model methods. The PIN dialog, the playlist-name dialog and the
 * multi-select sheet keep their input in remembered MutableState holders. Small helper functions
 * at the end read and write those holders. Songs are identified everywhere by songKey, which is
 * the track id or else the song key.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The profile gate screen: it shows a title, then either a sync progress
// indicator or the profile error with a retry button.
@Composable
fun ProfileGate(vm: MusicViewModel) {
    // Full-screen box on the ink background that centres the title and status column.
    Box(
        modifier = Modifier.fillMaxSize().background(ink),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("LS Music", color = paper, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // A blank profileError means the profile is still syncing, so a spinner is shown. Any
            // non-blank message replaces it with the error and a retry button. This composable
            // never clears the error; that is left to refreshProfile.
            if (vm.profileError.isBlank()) {
                CircularProgressIndicator(color = coral)
                Text("正在同步你的音乐空间", color = muted)
            } else {
                Text(vm.profileError, color = muted)
                Button(onClick = { vm.refreshProfile() }) { Text("Retry · 重试") }
            }
        }
    }
}

/**
 * Each dialog or sheet below is guarded by its own view-model flag or nullable value, so several
 * can be composed in one pass if more than one is set. Closing one always means resetting that
 * field to false or null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeatureDialogs(vm: MusicViewModel, onBatchDownload: (List<Song>) -> Unit) {
    ListeningSuiteDialogs(vm)
    if (vm.playbackSettings) ModalBottomSheet({ vm.playbackSettings = false }, containerColor = panel) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text("播放设置", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("播放速度", color = muted, fontSize = 14.sp)
            // The five speeds are laid out as a row of three and a row of two. A pill is
            // highlighted by exact Float equality, so a stored speed that is not one of these
            // literals highlights none.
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
                    // Maps repeatMode to the display code, with shuffle taking priority. For
                    // example, shuffle=false with repeatMode 1 shows code 2 (single loop), and
                    // repeatMode 2 shows code 1 (list loop). shuffle=true shows 3 whatever
                    // repeatMode is.
                    1 -> 2
                    2 -> 1
                    else -> 0
                }
            for (row in listOf(
                listOf(0 to "顺序播放", 1 to "列表循环"),
                listOf(2 to "单曲循环", 3 to "随机播放")
            )) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // setPlaybackMode receives the display code 0–3 from the pill, not a repeatMode
                // value.
                row.forEach { (value, title) -> Pill(title, mode == value) { vm.setPlaybackMode(value) } }
            }
            Text("本机记住这些设置，下次打开继续沿用。", color = muted, fontSize = 12.sp)
        }
    }
    // setSleep gets minutes for the timed options, -1 for "after this song" and 0 for "off", going
    // by the button labels. Choosing one leaves the dialog open with the updated sleepLabel; only
    // 完成 or dismissing closes it.
    if (vm.sleepDialog) AlertDialog(
        onDismissRequest = { vm.sleepDialog = false },
        confirmButton = { TextButton({ vm.sleepDialog = false }) { Text("完成") } },
        title = { Text("睡眠定时") },
        text = { Column { Text(vm.sleepLabel, color = muted); listOf(15, 30, 60).forEach { minutes -> TextButton({ vm.setSleep(minutes) }) { Text("$minutes 分钟后停止") } }; TextButton({ vm.setSleep(-1) }) { Text("本首播完后停止") }; TextButton({ vm.setSleep(0) }) { Text("关闭定时") } } }
    )
    // These remember calls sit inside the if, so their state leaves composition when parentDialog
    // becomes false. Each reopening therefore starts with empty fields and no error.
    if (vm.parentDialog) {
        // The raw MutableState holders are kept so they can be passed to confirmPin and pinLabel,
        // while the delegated vars below serve inline reads and writes.
        val parentPinState = remember { mutableStateOf("") }
        val newPinState = remember { mutableStateOf("") }
        val forgotPinState = remember { mutableStateOf(false) }
        val pinErrorState = remember { mutableStateOf("") }
        var parentPin by parentPinState
        var newPin by newPinState
        var forgotPin by forgotPinState
        var pinError by pinErrorState
        // Dismissing and Cancel are blocked while parentBusy, so the dialog cannot vanish
        // mid-request. Confirm also needs a non-blank first field.
        AlertDialog(
            onDismissRequest = { if (!vm.parentBusy) vm.parentDialog = false },
            confirmButton = { TextButton(
                onClick = {
                    confirmPin(vm, parentPinState, newPinState, pinErrorState, forgotPinState)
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
                // In forgot-PIN mode the keyboard switches from numeric to a general password
                // keyboard so an account password can be typed. Every edit clears the local
                // pinError.
                OutlinedTextField(parentPin, { parentPin = it; pinError = "" }, label = { pinLabel(vm, forgotPinState) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = if (forgotPin) KeyboardType.Password else KeyboardType.NumberPassword))
                // The second field appears only when enabling child mode with no PIN yet, and
                // confirmPin compares it with the first field.
                if (!vm.childMode && !vm.hasParentPin) {
                    OutlinedTextField(newPin, { newPin = it; pinError = "" }, label = { Text("设置 4–8 位家长 PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                }
                // The reset toggle appears only in child mode. Toggling clears the typed text so a
                // PIN is not submitted as an account password, or the reverse.
                if (vm.childMode) TextButton({ forgotPin = !forgotPin; parentPin = "" }) {
                    Text(if (forgotPin) "改用家长 PIN" else "忘记 PIN？用账号密码重置")
                }
                // A local validation error takes priority over the view model's parentError; the
                // latter shows only when pinError is blank.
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
        val valueState = remember(vm.playlistRename?.id) { mutableStateOf(vm.playlistRename?.name.orEmpty()) }
        // Input is capped at 40 characters by rejecting any change that would exceed it. Pasting
        // 45 characters leaves the old value unchanged rather than truncating the paste.
        var value by valueState
        AlertDialog(
            onDismissRequest = { vm.playlistNameDialog = false },
            confirmButton = { playlistSaveButton(vm, valueState) },
            dismissButton = { TextButton({ vm.playlistNameDialog = false }) { Text("取消") } },
            title = { Text(if (vm.playlistRename == null) "新建云端歌单" else "重命名歌单") },
            text = { OutlinedTextField(value, { if (it.length <= 40) value = it }, label = { Text("歌单名称") }, singleLine = true) }
        )
    }
    // The sheet is open while playlistPicker holds the songs to add. Tapping "new playlist" opens
    // the name dialog in create mode without closing this sheet.
    vm.playlistPicker?.let { songs ->
        ModalBottomSheet({ vm.playlistPicker = null }, containerColor = panel) {
            Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 30.dp)) {
                Text("加入云端歌单", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("已选 ${songs.size} 首", color = muted, fontSize = 12.sp)
                TextButton({ vm.playlistRename = null; vm.playlistNameDialog = true }) { Text("＋ 新建云端歌单") }
                if (vm.cloudError.isNotBlank()) Text(vm.cloudError, color = coral)
                LazyColumn(Modifier.heightIn(max = 430.dp)) {
                    // Items are looked up by index into vm.cloudPlaylists and keyed by playlist
                    // id, so ids must be unique. PlaylistItem returns a lambda that is invoked
                    // with the item scope and the index.
                    items(vm.cloudPlaylists.size, key = { vm.cloudPlaylists[it].id }) { PlaylistItem(vm.cloudPlaylists, vm, songs)(this, it) }
                }
            }
        }
    }
    // The property is copied into a local val so the null check smart-casts it for the code below.
    val batch = vm.batchSongs
    if (batch != null) {
        // 按曲目去重后最多保留 100 首。
        val batchCandidates = remember(batch) {
            // Example: two songs sharing trackId "a" keep only the first; a song with a blank
            // trackId is deduplicated by its key instead. 120 unique songs are cut to the first
            // 100. The same expression as songKey is used, so the sheet's LazyColumn keys stay
            // unique.
            batch.distinctBy { song -> song.trackId.ifBlank { song.key } }.take(100)
        }
        // Only songs whose availability is "active" are offered to select-all. The list itself
        // still shows every candidate with a checkbox.
        val available = batchCandidates.filter { it.availability == "active" }
        // The selection is reset whenever a different batch list arrives, and it disappears with
        // the sheet when batchSongs becomes null.
        val selectedBatchKeys = remember(batch) { mutableStateOf<Set<String>>(emptySet()) }
        ModalBottomSheet({ vm.batchSongs = null }, containerColor = panel) {
            featureSheetContent(batchCandidates, selectedBatchKeys, available, vm, onBatchDownload)
        }
    }
}

/**
 * The read and write helpers simply unwrap or set MutableState.value. Reads made during
 * composition therefore still subscribe the caller to changes.
 */
private fun readPin(state: MutableState<String>): String { return state.value }

private fun readConfirmPin(state: MutableState<String>): String { return state.value }

private fun readFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMessage(state: MutableState<String>): String { return state.value }

/**
 * Order matters: account-password mode wins first, then "parent PIN" when a PIN exists or child
 * mode is on, otherwise the setup prompt.
 */
@Composable
private fun pinLabel(model: MusicViewModel, accountMode: MutableState<Boolean>) {
    Text(
        text = when {
            readFlag(accountMode) -> "账号登录密码"
            model.hasParentPin || model.childMode -> "家长 PIN"
            else -> "设置 4–8 位数字 PIN"
        }
    )
}

/**
 * Validation runs in order and stops at the first failure by writing to errorState and returning
 * without touching the view model. Example: setup with "1234" and "1243" fails as a mismatch;
 * setup with "12a4" twice fails the digit check. In account mode the digit check is skipped, so
 * any password reaches switchChild.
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
    // matches needs the whole string to fit, so "123", "123456789" and "12 34" are all rejected.
    if (!readFlag(accountMode) && !pin.matches(Regex("[0-9]{4,8}"))) {
        setPinError(errorState, "请输入 4–8 位数字 PIN")
        return
    }
    // The account flag tells switchChild whether the text is a PIN or an account password. Closing
    // the dialog is not done here.
    model.switchChild(pin, readFlag(accountMode))
}

private fun readName(state: MutableState<String>): String { return state.value }

/**
 * Saving is disabled for blank or whitespace-only names. The saved name is trimmed, so "  Road  "
 * becomes "Road".
 */
@Composable
private fun playlistSaveButton(model: MusicViewModel, playlistNameState: MutableState<String>) {
    val enabled = !readName(playlistNameState).isBlank()
    val onSave: () -> Unit = { savePlaylist(model, playlistNameState) }
    TextButton(onClick = onSave, enabled = enabled) { Text("保存") }
}

private fun savePlaylist(model: MusicViewModel, playlistNameState: MutableState<String>) {
    model.savePlaylistName(readName(playlistNameState).trim())
}

internal fun selectedKeys(state: MutableState<Set<String>>): Set<String> { return state.value }

// Falls back to the song's key when it has no track id
internal fun songKey(song: Song) = song.trackId.ifBlank { song.key }

// Content of the multi-select bottom sheet: shows the selection count, the selectable songs
// and the batch actions for the selected songs.
@Composable
private fun ColumnScope.featureSheetContent(list: List<Song>, state: MutableState<Set<String>>, selectable: List<Song>, model: MusicViewModel, onConfirm: (List<Song>) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The header counts selected keys against all candidates shown, including inactive
            // ones.
            Text("多选 · ${selectedKeys(state).size}/${list.size}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            val onSelectAll = remember(state, selectable) { { toggleAllSongs(selectable, state) } }
            TextButton(onClick = onSelectAll) {
                SelectAllLabel(selectable, state)
            }
        }
        Text("每批最多 100 首，下载会依次排队准备。", color = muted, fontSize = 11.sp)
        LazyColumn(modifier = Modifier.heightIn(max = 390.dp)) {
            // Keys come from songKey, which are unique here because the candidates were
            // deduplicated with the same expression.
            items(list, key = { songKey(it) }) { song ->
                val key = songKey(song)
                val checked = selectedKeys(state).contains(key)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The toggle uses the checked value captured at composition and ignores the
                    // boolean passed in. It removes or adds this song's key in a new Set.
                    Checkbox(checked = checked, onCheckedChange = {
                        state.value = if (checked) state.value - key else state.value + key
                    })
                    Text(song.title, maxLines = 1)
                }
            }
        }
        // The selected songs are kept in list order, not the order they were ticked. If the list
        // is A, B, C and C then A are ticked, the result is A, C.
        val selectedSongs = list.filter { song -> selectedKeys(state).contains(songKey(song)) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // In child mode the favourite and playlist actions are hidden and only Confirm
            // remains.
            if (!model.childMode) {
                val onBatchFavorite = remember(model, selectedSongs) { { model.batchFavorite(selectedSongs) } }
                OutlinedButton(onClick = onBatchFavorite, enabled = selectedSongs.isNotEmpty(), modifier = Modifier.weight(1f)) {
                    Text("批量喜爱")
                }
                // The order is: hand the selection to the playlist picker, then clear batchSongs,
                // which closes this sheet and drops its selection. After that, refreshCloud is
                // called so the picker can show current playlists.
                val onPlaylistPicker = remember(model, selectedSongs) {
                    {
                        model.playlistPicker = selectedSongs
                        model.batchSongs = null
                        model.refreshCloud()
                    }
                }
                OutlinedButton(onClick = onPlaylistPicker, enabled = selectedSongs.isNotEmpty(), modifier = Modifier.weight(1f)) {
                    Text("歌单")
                }
            }
            // Confirm passes the selected songs to the caller's callback and does not itself clear
            // batchSongs.
            val onSelectedSongs = remember(onConfirm, selectedSongs) { { onConfirm(selectedSongs) } }
            Button(
                onClick = onSelectedSongs, modifier = Modifier.weight(1f),
                enabled = selectedSongs.isNotEmpty(),
            ) {
                Text("确认")
            }
        }
    }
}

// Selects every song, or clears the selection when all songs are already selected.
private fun toggleAllSongs(songs: List<Song>, selected: MutableState<Set<String>>) {
    // The decision compares counts only. With 5 selectable songs and 5 keys selected, the result
    // is the empty set; with 4 selected, it is all 5 keys.
    setSelectionState(selected, if (selectedKeys(selected).size == songs.size) emptySet() else songs.map { songKey(it) }.toSet())
}

/**
 * The label uses the same count comparison as toggleAllSongs, so it names what a tap will do.
 */
@Composable
private fun RowScope.SelectAllLabel(songs: List<Song>, selected: MutableState<Set<String>>) {
    Text(if (selectedKeys(selected).size == songs.size) "清空" else "全选")
}

/**
 * The header column and the playlist LazyColumn are emitted as siblings, so their arrangement
 * depends on the caller's layout. The refresh button shows "syncing" while cloudLoading but stays
 * clickable.
 */
@Composable
fun CloudLists(vm: MusicViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("云端歌单", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { vm.playlistRename = null; vm.playlistNameDialog = true }) { Icon(Icons.Default.PlaylistAdd, null); Spacer(Modifier.width(4.dp)); Text("新建") }
        }
        if (vm.cloudError.isNotBlank()) Text(vm.cloudError, color = coral, fontSize = 12.sp)
        TextButton(onClick = { vm.refreshCloud() }) { Text(if (vm.cloudLoading) "同步中…" else "刷新歌单") }
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        items(vm.cloudPlaylists.size, key = { vm.cloudPlaylists[it].id }) { CloudListsItemContent(vm.cloudPlaylists, vm)(this, it) }
    }
}

/**
 * The cloud playlist screen: its header, song list, loading and error state,
 * and the delete confirmation dialog.
 */
@Composable
fun CloudPlaylistScreen(vm: MusicViewModel) {
    // Renders nothing when no playlist is selected.
    val playlist = vm.selectedPlaylist ?: return
    // The delete-confirmation flag lives only in this composition, not in the view model.
    var confirmDeletePlaylist by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp)) {
        item {
            TextButton(onClick = { vm.closePlaylist() }) { Text("← 返回") }
            Text(playlist.name, fontSize = 29.sp, fontWeight = FontWeight.Bold)
            Text("${playlist.count} 首 · 云端同步", Modifier.padding(top = 8.dp), color = muted, fontSize = 12.sp)
        }
        item {
            Row(
                Modifier.padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Starts the first active song and passes the whole playlistSongs list along with
                // it. The button is enabled only if at least one song is active.
                Button(onClick = { vm.playlistSongs.firstOrNull { it.availability == "active" }?.let { vm.play(it, vm.playlistSongs) } }, enabled = vm.playlistSongs.any { it.availability == "active" }) { Text("播放歌单") }
                // Sets batchSongs, the same field FeatureDialogs watches to open its multi-select
                // sheet. That sheet limits the songs to 100 deduplicated candidates.
                OutlinedButton(onClick = { vm.batchSongs = vm.playlistSongs }, enabled = vm.playlistSongs.isNotEmpty()) { Text("加入队列") }
                // Rename and delete are offered only for non-favourite playlists.
                if (!playlist.favorite) {
                    TextButton(onClick = {
                        vm.playlistRename = playlist
                        vm.playlistNameDialog = true
                    }) { Text("重命名") }
                }
            }
        }
        item {
            if (vm.playlistLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = coral)
            if (vm.playlistError.isNotBlank()) Text(vm.playlistError, color = coral)
            // Refreshing reopens the same playlist through openPlaylist.
            TextButton(onClick = { vm.openPlaylist(playlist) }) { Text("刷新歌单") }
        }
        // The empty message shows only once loading has finished, so it does not flash during a
        // fetch.
        if (!vm.playlistLoading && vm.playlistSongs.isEmpty()) {
            item { Text("这个歌单暂无歌曲，或后端只返回了公开可播放的歌。", Modifier.padding(top = 12.dp), color = muted) }
        }
        // No deduplication happens here, so songKey values in playlistSongs must be unique because
        // LazyColumn rejects duplicate keys.
        items(vm.playlistSongs.size, key = { songKey(vm.playlistSongs[it]) }) { CloudPlaylistSongItem(vm.playlistSongs, vm)(this, it) }
        if (!playlist.favorite) {
            item {
                TextButton(onClick = { confirmDeletePlaylist = true }) { Text("删除歌单") }
            }
        }
    }
    // The dialog closes itself before calling deletePlaylist with the playlist captured when the
    // screen was composed.
    if (confirmDeletePlaylist) {
        AlertDialog(
            onDismissRequest = { confirmDeletePlaylist = false },
            title = { Text("删除「${playlist.name}」？") },
            text = { Text("确认删除") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeletePlaylist = false
                    vm.deletePlaylist(playlist)
                }) { Text("删除", color = coral, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeletePlaylist = false }) { Text("取消") }
            }
        )
    }
}

// Small helpers
// that read and write the state used by the feature dialogs, the cloud lists and the cloud
// playlist screen, plus the delete-playlist confirmation action.
private fun readDeleteConfirm(state: MutableState<Boolean>): Boolean = state.value
private fun writeDeleteConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Same sequence as the inline delete button: reset the confirmation flag first, then request
 * deletion.
 */
private fun confirmDeletePlaylist(model: MusicViewModel, playlist: CloudPlaylist, state: MutableState<Boolean>): Unit {
    writeDeleteConfirm(state, false)
    model.deletePlaylist(playlist)
}

/**
 * These setters only assign the value. setPinError is used by confirmPin, and setSelectionState by
 * toggleAllSongs.
 */
private fun setFirstText(state: MutableState<String>, value: String) { state.value = value }
private fun setSecondText(state: MutableState<String>, value: String) { state.value = value }
private fun setPinError(state: MutableState<String>, value: String) { state.value = value }
private fun setFourthText(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectionState(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
