/*
 * Draws one lyric line as full-width bold text that seeks playback to the line's time when tapped.
 * The line whose index equals active is shown in paper colour and larger type, and every other
 * line is dimmed muted.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class LyricLineItem(
    private val items: List<LyricLine>,
    private val active: Int,
    private val vm: MusicViewModel
) {
    /**
     * Sizes come from vm.lyricFontSize. With 16, the active line is 19sp and the others are 16sp,
     * while line height stays 25.6sp for every line.
     */
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val line = items[i]
        Text(
            line.text,
            modifier = Modifier.fillMaxWidth().clickable { vm.seek(line.time) },
            color = if (i == active) paper else muted.copy(alpha = .55f),
            fontSize = (if (i == active) vm.lyricFontSize + 3 else vm.lyricFontSize).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (vm.lyricFontSize * 1.6f).sp
        )
    }
}
