/*
 * Renders one cloud playlist row of a lazy list, looked up by index, as a tappable column showing
 * the name and song count; tapping opens that playlist through the view model.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CloudListsItemContent(
    private val items: List<CloudPlaylist>,
    private val vm: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val p: CloudPlaylist = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(vm, p) { OpenCloudPlaylistAction(vm, p) })
                .padding(horizontal = 24.dp, vertical = 17.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(p.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Shows the playlist's song count followed by a fixed label, in the muted colour.
            Text(
                text = "${p.count} 首 · 随账号同步",
                modifier = Modifier.padding(top = 6.dp),
                color = muted,
                fontSize = 12.sp,
            )
        }
    }
}
