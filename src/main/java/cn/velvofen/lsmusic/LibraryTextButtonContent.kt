/*
 * Renders a library button label as the song title and artist joined by a middle dot.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class LibraryTextButtonContent(private val song: Song) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("${song.title} · ${song.artist}")
    }
}
