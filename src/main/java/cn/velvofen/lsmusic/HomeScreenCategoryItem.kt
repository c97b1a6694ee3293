/*
 * Renders one row of category cards inside a lazy list. The index picks a row from items, and each
 * category in that row becomes an equal-weight MoodCard. Each card's open action is rebuilt only
 * when the view model or the category changes.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class HomeScreenCategoryItem(
    private val items: List<List<MusicCategory>>,
    private val vm: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items.get(index)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top)
        {
            row.forEach {
                // Any category whose name contains 儿歌 gets the note icon, and every other category
                // gets headphones. The second text is the song count, then 首 ·, then the subtitle.
                MoodCard(it.name, "${it.songCount} 首 · ${it.subtitle}", categoryColor(it.color), if (it.name.contains("儿歌")) R.drawable.n_note else R.drawable.n_headphones, Modifier.weight(1f), remember(vm, it) { HomeCategoryOpenAction(vm, it) })
            }
            // A lone card in the row keeps half the width
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * parseColor expects strings such as #RRGGBB and throws IllegalArgumentException on a malformed
 * value.
 */
internal fun categoryColor(value: String) = Color(android.graphics.Color.parseColor(value))
