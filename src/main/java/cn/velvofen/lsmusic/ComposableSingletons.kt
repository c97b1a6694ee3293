/*
 * Holds fixed Compose UI fragments, mostly single Text labels, as lambda values created once
 * inside singleton objects, so every caller that passes one as a slot argument reuses the same
 * instance rather than building a new lambda on each recomposition. The receiver type of each
 * value decides where it fits: RowScope ones go into row-shaped content, plain ones into slots
 * with no scope, and the single LazyItemScope one into a lazy list item. The nested object keeps a
 * second group of labels apart from the top-level ones. None of them reads state, so each renders
 * identically every time.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal visibility limits these shared fragments to this module.
 */
internal object ComposableSingletons {

    //region Unit-returning composable lambdas.

    val librarySearchPlaceholder: @Composable (() -> Unit) = @Composable {
        Text("查找歌曲、歌手、专辑", fontSize = 13.sp)
    }

    /**
     * Passes drawable, size 20 and tint straight to Glyph; the tint comes from the shared muted
     * value, which the clear-records label and the playlist hint also use, so changing it restyles
     * all three.
     */
    val librarySearchIcon: @Composable (() -> Unit) = @Composable {
        Glyph(
            drawable = R.drawable.n_search,
            size = 20,
            tint = muted
        )
    }

    val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    /**
     * The 12.sp size and muted color set this action apart from the default-styled confirm and
     * cancel labels.
     */
    val clearRecordsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("清理记录", fontSize = 12.sp, color = muted)
    }

    val confirmClearLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("清理")
    }

    /**
     * Same text as cancelLabel but kept as a separate instance, so either use site can change its
     * wording without affecting the other.
     */
    val cancelClearLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    val clearPendingTitle: @Composable (() -> Unit) = @Composable {
        Text("清理待处理记录？")
    }

    val clearPendingText: @Composable (() -> Unit) = @Composable {
        Text("清理待处理记录和对应的手机临时片段，正在准备和已下载的歌曲保留。")
    }

    /**
     * Emits three children in order into the caller's row: an 18-size coral icon, a 6.dp spacer,
     * then the text; reordering these lines changes their horizontal order.
     */
    val importLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Glyph(drawable = R.drawable.n_import, size = 18, tint = coral)
        Spacer(Modifier.width(6.dp))
        Text("导入")
    }

    //endregion

    object MusicFeatureUi {
        val reconnectLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("重新连接")
        }
        val doneLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("完成")
        }
        val timerCloseTitle: @Composable (() -> Unit) = @Composable {
            Text("定时关闭")
        }
        val stopAfterSongLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("播完当前歌曲停止")
        }
        val cancelTimerLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("取消定时关闭")
        }
        val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("取消")
        }
        /**
         * Unlike the labels around it this one has no RowScope receiver, so it can only fill a
         * slot that expects a plain composable.
         */
        val confirmPinLabel: @Composable (() -> Unit) = @Composable {
            Text("确认 PIN")
        }
        val saveLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("保存")
        }
        val cancelSaveLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("取消")
        }
        val playlistNameTitle: @Composable (() -> Unit) = @Composable {
            Text("歌单名称")
        }
        val newPlaylistLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("＋ 新建歌单")
        }
        val favoriteLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("收藏")
        }
        val playlistLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("歌单")
        }
        val downloadLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("下载")
        }
        val newLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("＋ 新建")
        }
        val myPlaylistsLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("‹  我的歌单")
        }
        val playAllLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("播放全部")
        }
        val multiSelectLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("多选")
        }
        val renameLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("改名")
        }
        val refreshPlaylistLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("刷新歌单")
        }
        /**
         * The LazyItemScope receiver makes this usable as a lazy list item body, and the 30.dp
         * vertical padding leaves space above and below the muted hint.
         */
        val playlistHint: @Composable (LazyItemScope.() -> Unit) = @Composable {
            Text(
                modifier = Modifier.padding(vertical = 30.dp),
                text = "在歌曲的更多菜单中，可将喜欢的音乐加入这里。",
                color = muted
            )
        }
        /**
         * Coral color distinguishes this destructive action from the plain delete and cancel
         * labels that follow.
         */
        val deletePlaylistLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text(
                text = "删除这个歌单",
                color = coral
            )
        }
        val deleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("删除")
        }
        val cancelDeleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
            Text("取消")
        }
        val deleteDescription: @Composable (() -> Unit) = @Composable {
            Text("歌单会从你的账号中删除，歌曲库不会受影响。")
        }
    }
}
