package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the multi-select bottom sheet: shows the selection count, the selectable songs
// and the batch actions for the selected songs.
@Composable
private fun ColumnScope.featureSheetContent(list: List<Song>, state: MutableState<Set<String>>, selectable: List<Song>, model: MusicViewModel, onConfirm: (List<Song>) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("多选 · ${selectedKeys(state).size}/${list.size}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            val onSelectAll = remember(state, selectable) { { selectAllSongs(selectable, state) } }
            TextButton(onClick = onSelectAll) {
                selectAllLabel(selectable, state, this)
            }
        }
        Text("每批最多 100 首，下载会依次排队准备。", color = muted, fontSize = 11.sp)
        LazyColumn(modifier = Modifier.heightIn(max = 390.dp)) {
            // Rows are keyed by songKey, and Compose rejects duplicate keys, so each song in list
            // needs a distinct key.
            items(list, key = { songKey(it) }) { song ->
                val key = songKey(song)
                // Checked state is read per row, so the toggle removes the key when the row was
                // checked and adds it when it was not.
                val checked = selectedKeys(state).contains(key)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = checked, onCheckedChange = {
                        state.value = if (checked) state.value - key else state.value + key
                    })
                    Text(song.name, maxLines = 1)
                }
            }
        }
        // Keeps list order, not the order songs were ticked; for example, ticking the third song
        // and then the first yields [first, third].
        val selectedSongs = list.filter { song -> selectedKeys(state).contains(songKey(song)) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // In child mode only the confirm button is shown, and its weight makes it fill the
            // row.
            if (!model.childMode) {
                val onBatchFavorite = remember(model, selectedSongs) { { model.batchFavorite(selectedSongs) } }
                // Each action is disabled while nothing is selected, so no handler runs with an
                // empty list.
                OutlinedButton(onClick = onBatchFavorite, enabled = selectedSongs.isNotEmpty(), modifier = Modifier.weight(1f)) {
                    Text("批量喜爱")
                }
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
            // Keyed on selectedSongs, so the click always passes the current selection rather than
            // the one from an earlier composition.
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
