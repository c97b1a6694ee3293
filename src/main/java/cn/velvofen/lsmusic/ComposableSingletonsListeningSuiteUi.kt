/*
 * Holds fixed Chinese text labels as stored composable lambdas for parent settings, song
 * downloads, the daily listening quota, repeat practice, lyric size, listening stats and song
 * feedback. Each val is created once, when the object is first accessed, so callers get the same
 * lambda instance every time instead of a new one on each recomposition. The receiver type of each
 * lambda decides where it fits: RowScope for Row-based slots, LazyItemScope for lazy list items,
 * and no receiver for plain slots.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsListeningSuiteUi {

    internal val parentSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "家长设置",
        )
    }

    internal val parentUnlockLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "家长解锁",
        )
    }

    /**
     * Only this label sets its own color, using the coral value, which sets it apart from the
     * keep-download label below.
     */
    internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消下载",
            color = coral,
        )
    }

    internal val keepDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "继续保留",
        )
    }

    internal val cancelDownloadTitle: @Composable () -> Unit = {
        Text(
            text = "取消这首歌的下载？",
        )
    }

    internal val cancelDownloadText: @Composable () -> Unit = {
        Text(
            text = "已接收的临时片段也会清除，其他歌曲保留。",
        )
    }

    internal val cancelQuotaLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    internal val quotaTitle: @Composable () -> Unit = {
        Text(
            text = "儿童每日听歌额度",
        )
    }

    /**
     * The text tells the user that 0 means no time limit. This lambda only shows that hint and
     * does not enforce it.
     */
    internal val quotaMinutesLabel: @Composable () -> Unit = {
        Text(
            text = "每日分钟数（0 为不限时）",
        )
    }

    internal val closePracticeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭",
        )
    }

    internal val practiceTitle: @Composable () -> Unit = {
        Text(
            text = "儿歌重复练习",
        )
    }

    internal val cancelPracticeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消重复练习",
        )
    }

    internal val lyricSizeDoneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "完成",
        )
    }

    internal val lyricSizeTitle: @Composable () -> Unit = {
        Text(
            text = "歌词字号",
        )
    }

    internal val topSongsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "常听歌曲",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Uses the muted color at 13 sp, smaller than the 17 sp semibold headings on either side of
     * it.
     */
    internal val statsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "听歌后会在这里留下足迹。离线时长会在联网后补充同步。",
            color = muted,
            fontSize = 13.sp,
        )
    }

    internal val topArtistsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "常听歌手",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Shows the same text as cancelQuotaLabel but is a separate val, so changing one does not
     * change the other.
     */
    internal val cancelFeedbackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    internal val feedbackTitle: @Composable () -> Unit = {
        Text(
            text = "反馈歌曲问题",
        )
    }

    internal val feedbackNoteLabel: @Composable () -> Unit = {
        Text(
            text = "补充说明（选填）",
        )
    }
}
