package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is created once as an object property, so every use shares that instance.
 */
internal object ComposableSingletons {

    //region Unit-returning composable lambdas.

    val lambda_1596342277: @Composable (() -> Unit) = @Composable {
        Text("查找歌曲、歌手、专辑", fontSize = 13.sp)
    }

    val lambda_955256134: @Composable (() -> Unit) = @Composable {
        Glyph(
            drawable = R.drawable.n_search,
            size = 20,
            tint = muted
        )
    }

    /**
     * RowScope lambdas are for slots that lay content out in a row. The others take no receiver.
     */
    val lambda_699301122: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    val lambda_1427598943: @Composable (RowScope.() -> Unit) = @Composable {
        Text("清理记录", fontSize = 12.sp, color = muted)
    }

    val lambda_neg684183545: @Composable (RowScope.() -> Unit) = @Composable {
        Text("清理")
    }

    val lambda_neg2007362491: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    val lambda_1834349152: @Composable (() -> Unit) = @Composable {
        Text("清理待处理记录？")
    }

    val lambda_1172759679: @Composable (() -> Unit) = @Composable {
        Text("清理待处理记录和对应的手机临时片段，正在准备和已下载的歌曲保留。")
    }

    /**
     * Glyph, 6 dp gap and label are laid out in this order, so the gap sits between icon and text.
     */
    val lambda_1320634781: @Composable (RowScope.() -> Unit) = @Composable {
        Glyph(drawable = R.drawable.n_import, size = 18, tint = coral)
        Spacer(Modifier.width(6.dp))
        Text("导入")
    }

    //endregion

}
