package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The cloud playlist screen: its header, song list, loading and error state,
 * and the delete confirmation dialog.
 */
@Composable
fun CloudPlaylistScreen(vm: MusicViewModel) {
    // With no playlist selected, nothing is drawn.
    val playlist = vm.selectedPlaylist ?: return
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
                // Plays the first song whose availability is "active" and hands over the whole
                // list as the queue. The button is disabled when no song is active.
                Button(onClick = { vm.playlistSongs.firstOrNull { it.availability == "active" }?.let { vm.play(it, vm.playlistSongs) } }, enabled = vm.playlistSongs.any { it.availability == "active" }) { Text("播放歌单") }
                OutlinedButton(onClick = { vm.setBatchSongs(vm.playlistSongs) }, enabled = vm.playlistSongs.isNotEmpty()) { Text("加入队列") }
                // The favorite playlist offers no rename button.
                if (!playlist.favorite) {
                    TextButton(onClick = {
                        vm.setPlaylistRename(playlist)
                        vm.setPlaylistNameDialog(true)
                    }) { Text("重命名") }
                }
            }
        }
        item {
            if (vm.playlistLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = coral)
            if (vm.playlistError.isNotBlank()) Text(vm.playlistError, color = coral)
            // Refreshing reopens the same playlist and reloads its songs.
            TextButton(onClick = { vm.openPlaylist(playlist) }) { Text("刷新歌单") }
        }
        // The empty message shows only after loading ends, so it does not appear while songs are
        // still loading.
        if (!vm.playlistLoading && vm.playlistSongs.isEmpty()) {
            item { Text("这个歌单暂无歌曲，或后端只返回了公开可播放的歌。", Modifier.padding(top = 12.dp), color = muted) }
        }
        // Rows are keyed by trackId, falling back to key when trackId is blank. LazyColumn
        // requires the keys to be distinct within the list, so two songs sharing a key would fail.
        items(vm.playlistSongs, key = { song -> song.trackId.ifBlank { song.key } }) { song ->
            cloudSongItem(song, vm) { vm.play(song, vm.playlistSongs) }
        }
        // The favorite playlist offers no delete button either.
        if (!playlist.favorite) {
            item {
                TextButton(onClick = { confirmDeletePlaylist = true }) { Text("删除歌单") }
            }
        }
    }
    if (confirmDeletePlaylist) {
        // The dialog sits outside the list, and confirming closes it before the delete is
        // requested.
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
