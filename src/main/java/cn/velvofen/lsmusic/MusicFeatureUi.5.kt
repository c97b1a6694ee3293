package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selects every song, or clears the selection when all songs are already selected.
private fun toggleAllSongs(songs: List<Song>, selected: MutableState<Set<String>>) {
    // Decides by count alone: when the selected set is as large as songs, it is cleared, otherwise
    // replaced by every song's key. An empty list always clears.
    setSelectedKeys(selected, if (selectedKeys(selected).size == songs.size) emptySet() else songs.map { songKey(it) }.toSet())
}

@Composable
private fun RowScope.SelectAllLabel(songs: List<Song>, selected: MutableState<Set<String>>) {
    // Uses the same count test as toggleAllSongs, so the label names what a tap will do.
    Text(if (selectedKeys(selected).size == songs.size) "清空" else "全选")
}

@Composable
fun CloudLists(vm: MusicViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("云端歌单", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // Resets playlistRename before showing the name dialog, so no earlier value carries
            // over.
            TextButton(onClick = { vm.playlistRename = null; vm.playlistNameDialog = true }) { Icon(Icons.Default.PlaylistAdd, null); Spacer(Modifier.width(4.dp)); Text("新建") }
        }
        if (vm.cloudError.isNotBlank()) Text(vm.cloudError, color = coral, fontSize = 12.sp)
        TextButton(onClick = { vm.refreshCloud() }) { Text(if (vm.cloudLoading) "同步中…" else "刷新歌单") }
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        // Keys by id so each card keeps its state when the list reorders; LazyColumn requires ids
        // to be unique within cloudPlaylists.
        items(vm.cloudPlaylists, key = { it.id }) { QHCard(vm, it) }
    }
}

@Composable
private fun QHCard(vm: MusicViewModel, playlist: CloudPlaylist) {
}
