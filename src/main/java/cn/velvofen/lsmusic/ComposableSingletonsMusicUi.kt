/*
 * Holds ready-made composable lambdas that UI code can pass straight into slots of Material 3 and
 * lazy-list components: fixed labels, dialog titles, placeholders, loading indicators and a slider
 * thumb. Each value is built once, when the object initializes, and is then reused, so a caller
 * gets the same instance on every recomposition. The receiver type decides where each lambda fits.
 * RowScope fits button-style content, LazyItemScope fits lazy-list items and SliderState fits a
 * slider thumb. Lambdas with no receiver fit plain slots such as dialog titles or text-field
 * labels.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared instances of the composable lambdas in MusicUi that capture no state.
internal object ComposableSingletonsMusicUi {
    /**
     * Puts a 22 dp spinner and a 14 sp caption 16 dp apart inside 24 dp padding; with no receiver,
     * it fits any plain slot.
     */
    internal val preparingRow: @Composable (() -> Unit) = { Row(
        modifier = Modifier.padding(24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = coral,
            strokeWidth = 2.dp,
        )
        Text("正在准备音乐", fontSize = 14.sp)
    }
     }

    /**
     * The RowScope receiver matches the content parameter of Row-based Material 3 slots such as
     * Button and TextButton, so this can be passed there directly.
     */
    internal val logoutLabel: @Composable (RowScope.() -> Unit) = { Text("退出登录") }

    internal val cancelLogoutLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

    internal val logoutTitle: @Composable (() -> Unit) = { Text("退出当前账号？") }

    internal val logoutText: @Composable (() -> Unit) = { Text("本机的收藏和已下载音乐会保留。") }

    internal val clearQueueLabel: @Composable (RowScope.() -> Unit) = { Text("清空") }

    /**
     * Shows the same text as clearQueueLabel but is a separate instance, so changing one label
     * leaves the other as it is.
     */
    internal val confirmClearQueueLabel: @Composable (RowScope.() -> Unit) = { Text("清空") }

    internal val cancelClearQueueLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

    internal val clearQueueTitle: @Composable (() -> Unit) = { Text("清空播放队列？") }

    internal val accountLabel: @Composable (() -> Unit) = { Text("账号") }

    internal val passwordLabel: @Composable (() -> Unit) = { Text("密码") }

    /**
     * A fixed 50 dp full-width row with only an icon and prompt text; it holds no input field and
     * no click handling of its own.
     */
    internal val searchBar: @Composable (() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Glyph takes its size as a plain Int, 20 here and 16 in playAllLabel, not as a dp
            // value.
            Glyph(
                drawable = R.drawable.n_search,
                tint = muted,
                size = 20,
            )
            Text(
                "今天，想听些什么？",
                color = muted,
                fontSize = 14.sp,
            )
        }
    }

    /**
     * The LazyItemScope receiver matches the content parameter of LazyListScope.item, so this can
     * be handed to item directly.
     */
    internal val moodTitle: (@Composable LazyItemScope.() -> Unit) = { SectionTitle("为心情选一首", "EXPLORE") }

    internal val refreshCategoriesLabel: @Composable (RowScope.() -> Unit) = { Text("刷新分类") }

    internal val offlineKidsTitle: (@Composable LazyItemScope.() -> Unit) = { SectionTitle("已下载儿歌", "LISTEN OFFLINE") }

    internal val refreshRecommendationsLabel: @Composable (RowScope.() -> Unit) = { Text("换一批", color = coral) }

    /**
     * Unlike insetLoadingBar, this bar has no horizontal padding and keeps the default track
     * color.
     */
    internal val loadingBar: (@Composable LazyItemScope.() -> Unit) = { LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = coral,
    ) }

    internal val backToDiscoverLabel: @Composable (RowScope.() -> Unit) = { Text("\u2039  发现", color = paper) }

    internal val categoryMultiSelectLabel: @Composable (RowScope.() -> Unit) = { Text("多选") }

    /**
     * Order inside the button row is icon, an 8 dp spacer, then text, so the spacer alone sets the
     * gap between the glyph and the label.
     */
    internal val playAllLabel: @Composable (RowScope.() -> Unit) = {
        Glyph(drawable = R.drawable.n_play, size = 16)
        Spacer(modifier = Modifier.width(8.dp))
        Text("播放全部")
    }

    internal val insetLoadingBar: (@Composable LazyItemScope.() -> Unit) = { LinearProgressIndicator(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        color = coral,
        trackColor = panel,
    ) }

    internal val reloadLabel: @Composable (RowScope.() -> Unit) = { Text("重新加载") }

    /**
     * Passes a drawable and then two strings to EmptyState, in that order.
     */
    internal val noRecommendations: (@Composable LazyItemScope.() -> Unit) = { EmptyState(R.drawable.n_note, "好歌正在准备", "稍后再来看看") }

    internal val searchPlaceholder: @Composable (() -> Unit) = { Text("歌曲、歌手、专辑", fontSize = 14.sp) }

    internal val searchIcon: @Composable (() -> Unit) = { Glyph(drawable = R.drawable.n_search, tint = muted, size = 20) }

    internal val clearHistoryLabel: @Composable (RowScope.() -> Unit) = { Text("清空") }

    internal val searchMultiSelectLabel: @Composable (RowScope.() -> Unit) = { Text("多选") }

    internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text("关闭") }

    internal val legacyFavoritesTitle: @Composable (() -> Unit) = { Text("本机旧收藏") }

    internal val legacyMultiSelectLabel: @Composable (RowScope.() -> Unit) = { Text("多选") }

    internal val showLegacyFavoritesLabel: @Composable (RowScope.() -> Unit) = { Text("查看本机旧收藏") }

    internal val importLabel: @Composable (RowScope.() -> Unit) = { Text("导入") }

    internal val cancelImportLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

    internal val importTitle: @Composable (() -> Unit) = { Text("导入到当前账号？") }

    internal val backToCoverLabel: @Composable (RowScope.() -> Unit) = { Text("返回封面", color = muted, fontSize = 12.sp) }

    /**
     * The SliderState parameter matches the thumb slot of the experimental Material 3 Slider,
     * which is why the opt-in is needed; the state is ignored, so a 10 dp paper-colored circle is
     * drawn at any position.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val sliderThumb: @Composable (SliderState) -> Unit = { Box(
        modifier = Modifier
            .size(10.dp)
            .background(paper, CircleShape),
    ) }
}
