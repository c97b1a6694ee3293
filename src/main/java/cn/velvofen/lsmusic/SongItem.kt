/*
 * Renders one song row of a lazy list by index: a checkbox beside the title and artist. Whether
 * the row is checked comes from a shared MutableState set of song keys, which the row-click and
 * checkbox actions also receive.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SongItem(
    private val items: List<Song>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Only songs whose availability is exactly "active" can be clicked or checked; other songs
        // still show, but disabled.
        val active = song.availability == "active"
        val toggle = remember(selected, song) { ToggleSongSelectionAction(song, selected) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = active, onClick = toggle)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Reading selected.value here makes the row recompose whenever the shared selection
            // set changes.
            val checked = songKey(song) in selected.value
            // Remembered per selection state and song, so the callback keeps its identity across
            // recompositions.
            val onCheckedChange = remember(selected, song) { SongSelectionChange(song, selected) }
            Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = active)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(song.title, fontSize = 14.sp, maxLines = 2)
                Text(song.artist, color = muted, fontSize = 11.sp)
            }
        }
    }
}
