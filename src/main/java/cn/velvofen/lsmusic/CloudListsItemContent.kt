package cn.velvofen.lsmusic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one playlist row, whose name and song count open that playlist when tapped.
 */
internal class CloudListsItemContent(
    private val items: List<CloudPlaylist>,
    private val vm: MusicViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `$dirty`: Int
        `$dirty` = `$changed`
        // Only query the composer when the caller left the scope bits empty; 4 marks changed, 2
        // unchanged.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        // Same for the index bits: 32 marks changed, 16 unchanged.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Skip the row when neither the scope nor the index changed
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            // The index comes from the lazy list and must be within items.
            val p: CloudPlaylist = items[index]
            // The click handler is rebuilt only when the view model instance or the playlist
            // changes.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(`$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(p)) { OpenCloudPlaylistAction(vm, p) })
                    .padding(horizontal = 24.dp, vertical = 17.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                `$composer` = `$composer`,
            ) {
                Text(p.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, `$composer` = `$composer`)
                // A playlist with count 12 shows "12 首 · 随账号同步".
                Text(
                    text = "${p.count} 首 · 随账号同步",
                    modifier = Modifier.padding(top = 6.dp),
                    color = muted,
                    fontSize = 12.sp,
                    `$composer` = `$composer`,
                )
            }
        } else {
            // Nothing changed, so the row drawn before stays as it is.
            `$composer`.skipToGroupEnd()
        }
    }
}
