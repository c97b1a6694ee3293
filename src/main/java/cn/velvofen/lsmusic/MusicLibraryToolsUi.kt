/*
 * Builds the on-device side of the music library in Compose: an offline downloads screen, a local
 * music screen that merges finished downloads with imported files, and their shared search field,
 * sort menu and removal dialog. Each screen refreshes downloads once on entry. It keeps the query,
 * filter and sort in saveable state and derives the visible list through LibrarySelection.select.
 * Rows get a shared removal state that they can set. When that state is non-null,
 * ConfirmLocalRemoval opens, calls back into the view model and then clears the state.
 */
package cn.velvofen.lsmusic

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sends the text from LibrarySelection.shareText as a plain-text ACTION_SEND, wrapped in a system
 * chooser so the user picks the target app each time.
 */
fun shareSong(context: Context, song: Song) = context.startActivity(
    Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, LibrarySelection.shareText(song))
        .let { Intent.createChooser(it, "分享这首歌") }
)

/** Offline downloads with Wi-Fi setting, stage filter, search and sorting. */
@Composable
fun ColumnScope.DownloadLibraryScreen(vm: MusicViewModel, downloads: List<SavedDownload>) {
    // A Unit key makes this refresh run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.library.refreshDownloadsNow(true) }
    var query by rememberSaveable { mutableStateOf("") }
    // Filter and sort are saved by enum name
    var filterName by rememberSaveable { mutableStateOf("ALL") }
    var sortName by rememberSaveable { mutableStateOf("ADDED") }
    // The State object itself is kept, not just the delegate, so that DownloadItemContent can set
    // it and open the removal dialog from inside a row.
    val removalState = remember { mutableStateOf<SavedDownload?>(null) }
    var removal by removalState
    var confirmClear by remember { mutableStateOf(false) }
    // valueOf throws on an unknown name, so the saved defaults above must stay equal to real
    // DownloadFilter and MusicSort constant names.
    val filter = DownloadFilter.valueOf(filterName)
    val sort = MusicSort.valueOf(sortName)
    // Only local downloads in the finished state go into the header count and size. Pending or
    // failed entries still show in the list below.
    val localDownloads = downloads.filter { it.state == "已下载" && it.song.isLocal }
    // The saved size is used when it is positive, and the expected size otherwise. For example,
    // savedBytes 0 with expectedBytes 4_000_000 adds 4_000_000.
    val totalBytes = localDownloads.sumOf { it.savedBytes.takeIf { n -> n > 0L } ?: it.expectedBytes }
    val wifiOnly by vm.library.wifiOnly.collectAsState()
    // The count runs over every download, not the filtered list, so the retry button ignores the
    // current filter and search.
    val retryCount = downloads.count(vm.library::canRetry)
    // The stage filter runs first, and ALL skips the stage lookup. Then select applies the query
    // and sort to each download's song.
    val visibleDownloads = downloads
        .filter { filter == DownloadFilter.ALL || LibrarySelection.stage(it, vm.library.isPreparing(it.id)) == filter }
        .let { LibrarySelection.select(it, query, sort) { d -> d.song } }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        shape = RoundedCornerShape(18.dp),
        color = panel
    ) {
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("离线音乐", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("已下载 ${localDownloads.size} 首 · ${LibrarySelection.bytes(totalBytes)}", color = muted, fontSize = 12.sp)
            }
            Glyph(R.drawable.n_download, tint = coral, size = 25)
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("仅 Wi-Fi 下载", color = muted, fontSize = 13.sp)
        Switch(checked = wifiOnly, onCheckedChange = { vm.library.setWifiOnly(it) })
    }
    LibrarySearch(query) { query = it }
    LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(DownloadFilter.entries) { item ->
            val active = filter == item
            // Storing the enum name, not the value, keeps the chosen chip in the saveable string
            // state.
            Surface({ filterName = item.name }, shape = RoundedCornerShape(50), color = if (active) panel2 else Color.Transparent) {
                Text(item.label, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = if (active) Color.White else muted, fontSize = 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When retryable downloads exist, the retry and clear buttons take the place of the song
        // count. Both are disabled while libraryBusy is true.
        if (retryCount > 0) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(vm::retryProblemDownloads, enabled = !vm.libraryBusy) {
                Text(if (vm.libraryBusy) "正在准备…" else "重试 $retryCount 首", fontSize = 12.sp)
            }
            // Clearing only raises the confirmation flag. The dialog at the end does the actual
            // call.
            TextButton({ confirmClear = true }, enabled = !vm.libraryBusy) { Text("清理") }
        } else Text("${visibleDownloads.size} 首", Modifier.padding(start = 8.dp), color = muted, fontSize = 12.sp)
        SortMenu(sort) { sortName = it.name }
    }
    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
        // The title depends on whether there are any downloads at all or they were all filtered
        // out. The hint depends on whether a search query is active.
        if (visibleDownloads.isEmpty()) item { EmptyState(R.drawable.n_download, if (downloads.isEmpty()) "把喜欢，留在手机里" else "这里还没有歌曲", if (query.isNotBlank()) "试试其他关键词" else "下载后可离线播放，也可切换上方分类") }
        // Keying by download id lets row state follow an item when it is re-sorted. LazyColumn
        // requires these ids to be unique.
        items(visibleDownloads.size, key = { visibleDownloads[it].id }) {
            // DownloadItemContent returns a lambda that is invoked at once with this item scope
            // and the index.
            DownloadItemContent(
                visibleDownloads,
                vm,
                visibleDownloads,
                removalState,
            )(this, it)
        }
    }
    // The download is passed with its song, so the dialog takes the file-deletion path. Dismissing
    // it resets removal to null.
    removal?.let { download -> ConfirmLocalRemoval(vm, download.song, download) { removal = null } }
    // The confirm button lowers the flag before calling clearProblemDownloads, so the dialog
    // closes even while the work is still starting.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        title = { Text("分类清理重试") },
        text = { Text("LSMusic 会按错误类型逐项重试；歌曲仍需有效会话，VIP/付费项目会停在暂停状态，可免费重试配额不受限制。此按钮不会删除已经完成的下载。") },
        confirmButton = { TextButton({ confirmClear = false; vm.clearProblemDownloads() }) { Text("清理并重试", color = coral) } },
        dismissButton = { TextButton({ confirmClear = false }) { Text("取消") } }
    )
}

/** The single device-wide local song list, shared by downloads and imported files. */
@Composable
fun ColumnScope.LocalMusicScreen(vm: MusicViewModel, downloads: List<SavedDownload>, imported: List<Song>, onImport: () -> Unit) {
    LaunchedEffect(Unit) { vm.library.refreshDownloadsNow(true) }
    var query by rememberSaveable { mutableStateOf("") }
    // Sort is saved by enum name
    var sortName by rememberSaveable { mutableStateOf("ADDED") }
    val removalState = remember { mutableStateOf<Song?>(null) }
    var removal by removalState
    // distinctBy keeps the first song for each localUri, and downloads come before imports. A file
    // that is both downloaded and imported is listed once, as the download.
    val songs = (downloads.filter { it.state == "已下载" && it.song.isLocal }.map { it.song } + imported)
        .distinctBy { it.localUri }
    // Songs are already the items here, so the selector passed to select returns each song
    // unchanged.
    val visibleSongs = songs.let { LibrarySelection.select(it, query, MusicSort.valueOf(sortName)) { song -> song } }
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("本机音乐", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The header counts all local songs, not only the ones matching the search.
            Text("${songs.size} 首 · 离线可用", Modifier.padding(top = 4.dp), color = muted, fontSize = 11.sp)
        }
        TextButton(onClick = onImport) { Text("添加") }
    }
    LibrarySearch(query) { query = it }
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Play-all starts at the first visible song and queues the visible list, so it follows the
        // current search and sort.
        TextButton({ visibleSongs.firstOrNull()?.let { vm.play(it, visibleSongs) } }, enabled = visibleSongs.isNotEmpty()) {
            Glyph(R.drawable.n_play, tint = coral, size = 18)
            Spacer(Modifier.width(8.dp)); Text("播放全部 · ${visibleSongs.size}")
        }
        SortMenu(MusicSort.valueOf(sortName)) { sortName = it.name }
    }
    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
        if (visibleSongs.isEmpty()) item { EmptyState(R.drawable.n_folder, if (songs.isEmpty()) "随身的私人音乐库" else "没有匹配的歌曲", if (songs.isEmpty()) "从手机导入音频，离线也能听" else "可按歌曲、歌手或专辑查找") }
        // localUri works as a key because distinctBy above made it unique within songs.
        items(visibleSongs.size, key = { visibleSongs[it].localUri }) {
            LocalMusicScreenItemContent(
                visibleSongs,
                downloads,
                vm,
                visibleSongs,
                removalState,
            )(this, it)
        }
    }
    // A download with the same localUri switches the dialog to file deletion. Without one, the
    // song is treated as imported and is only forgotten.
    removal?.let { song -> ConfirmLocalRemoval(vm, song, downloads.firstOrNull { it.song.localUri == song.localUri }) { removal = null } }
}

/**
 * The clear icon appears only for a non-blank query and resets it through the same onQuery
 * callback.
 */
@Composable
private fun LibrarySearch(query: String, onQuery: (String) -> Unit) = OutlinedTextField(
    value = query, onValueChange = onQuery, singleLine = true, shape = CircleShape,
    leadingIcon = { Glyph(R.drawable.n_search, tint = muted, size = 19) },
    trailingIcon = { if (query.isNotBlank()) IconAction(R.drawable.n_close, "清空本地搜索", muted, 18) { onQuery("") } },
    placeholder = { Text("搜索这个列表") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)
)

@Composable
private fun SortMenu(selected: MusicSort, onSelected: (MusicSort) -> Unit) {
    // Plain remember means the open state is lost when the activity is recreated, so the menu
    // starts closed again.
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton({ expanded.value = true }) { Text("${selected.label} ▾", fontSize = 12.sp) }
        DropdownMenu(expanded.value, { expanded.value = false }) {
            // A check mark marks the current sort. Choosing any item reports it and closes the
            // menu.
            MusicSort.entries.forEach { item ->
                DropdownMenuItem(
                    { Text(item.label + if (item == selected) " ✓" else "") },
                    { onSelected(item); expanded.value = false }
                )
            }
        }
    }
}

/**
 * With a download, confirming deletes the downloaded file through removeLocalDownload. Without
 * one, forgetLocalSong drops the song from the list and leaves the file. onDismiss runs before
 * either call, and confirming is disabled while libraryBusy is true.
 */
@Composable
private fun ConfirmLocalRemoval(model: MusicViewModel, song: Song, download: SavedDownload?, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(if (download != null) "删除手机里的歌曲？" else "移出本地列表？") },
    text = {
        Text(
            if (download != null) "将删除《${song.title}》的已下载文件；正在播放时会暂停。云端收藏和歌单保留。"
            else "《${song.title}》会从本地列表和本机收藏移除，手机中的原文件保留。"
        )
    },
    confirmButton = {
        TextButton(
            { onDismiss(); if (download != null) model.removeLocalDownload(download) else model.forgetLocalSong(song) },
            enabled = !model.libraryBusy
        ) { Text(if (download != null) "删除文件" else "移出列表", color = coral) }
    },
    dismissButton = { TextButton(onDismiss) { Text("取消") } }
)
