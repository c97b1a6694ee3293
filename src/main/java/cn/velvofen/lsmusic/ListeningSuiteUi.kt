/*
 * Renders the listening-suite parts of the player from MusicViewModel state: a home card to resume
 * the last song, a child-mode card with the daily quota, and a set of dialogs and bottom sheets.
 * Each dialog shows only while its model field is set (cancelDownloadDialog, a toolsDialog string,
 * feedbackSong), and its buttons either clear that field or call model methods such as
 * saveDailyQuota, setPractice, loadTools and submitFeedback. Those calls report back through
 * fields such as toolsBusy, toolsError, toolsStats and myFeedbacks, which recompose the views.
 * listeningTime formats second counts for all of these screens.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * Under one minute it shows seconds only and clamps negatives to 0, so -5 gives "0 秒". Otherwise
 * it splits into whole minutes and leftover seconds without rolling into hours: 125 gives "2 分 5
 * 秒" and 3700 gives "61 分 40 秒".
 */
fun listeningTime(seconds: Int): String =
    if (seconds < 60) "${seconds.coerceAtLeast(0)} 秒" else "${seconds / 60} 分 ${seconds % 60} 秒"

/**
 * Draws up to two home cards, one above the other: the resume card and the child-mode quota card.
 * Their conditions are checked separately, so both can show at once.
 */
@Composable
fun ContinueListeningCard(model: MusicViewModel) {
    val resume = model.resumeCandidate
    // The resume card appears only when a saved candidate exists and nothing is loaded yet.
    // Tapping it calls resumePlayback.
    if (resume != null && model.current == null) {
        // resume.index is used directly, so it must lie within resume.songs.
        val song = resume.songs[resume.index]
        Surface(
            onClick = model::resumePlayback,
            shape = RoundedCornerShape(20.dp),
            color = panel
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Cover(model, song, 52)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("继续上次的音乐", color = coral, fontSize = 12.sp)
                    Text(song.title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 1)
                    // position is in milliseconds. Minutes are position / 60000 and seconds are
                    // position / 1000 % 60, padded to two digits. For example, 125000 shows "2:05"
                    // and 3725000 shows "62:05".
                    Text(
                        "上次听到 ${resume.position / 60000}:${
                            (resume.position / 1000 % 60).toString().padStart(2, '0')
                        }",
                        color = muted,
                        fontSize = 11.sp
                    )
                }
                Glyph(R.drawable.n_play, tint = coral, size = 24)
            }
        }
    }
    // This card shows whenever child mode is on, whether or not a resume candidate exists.
    if (model.childMode) {
        Surface(shape = RoundedCornerShape(18.dp), color = panel) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    when {
                        // The order of branches matters. A quota of 0 means no daily limit, so it
                        // is tested before the remaining time. A remaining value of exactly 0
                        // means the time is used up. In every other case the remaining seconds are
                        // rounded up to whole minutes: 61 gives 2 and 60 gives 1. A null remaining
                        // counts as 0 here and shows 0 minutes.
                        model.quotaMinutes == 0 -> "今天也一起听儿歌"
                        model.quotaRemaining == 0 -> "今天的儿歌时间到啦"
                        else -> "今日还可听 ${((model.quotaRemaining ?: 0) + 59) / 60} 分钟"
                    }, fontWeight = FontWeight.SemiBold, fontSize = 17.sp
                )
                Text(
                    "已听 ${listeningTime(model.quotaUsed)} · ${
                        if (model.quotaMinutes == 0) "未设置每日额度" else "每日 ${model.quotaMinutes} 分钟"
                    }", color = muted, fontSize = 12.sp
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TextButton({
                        model.openTools("quota")
                    }) { Text("每日额度") }
                    // The parent-release button appears only when the remaining time is exactly 0.
                    // It clears any earlier parentError before raising parentDialog, so old error
                    // text does not carry over.
                    if (model.quotaRemaining == 0) TextButton({
                        model.parentError = ""
                        model.parentDialog = true
                    }) { Text("家长解除") }
                }
            }
        }
    }
}

/**
 * Hosts every modal for the listening tools. Each block below runs independently, based on its own
 * model field, and toolsDialog picks at most one of quota, practice, lyrics, or the shared
 * stats/feedbacks sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListeningSuiteDialogs(model: MusicViewModel) {
    // The dialog holds the download task itself. Confirming treats a false result from
    // cancelDownload as meaning the song has already finished, and it points the user to the
    // download list instead.
    model.cancelDownloadDialog?.let { task ->
        AlertDialog(
            onDismissRequest = { model.cancelDownloadDialog = null },
            confirmButton = {
                TextButton({
                    model.cancelDownloadDialog = null
                    model.notice =
                        if (model.library.cancelDownload(task.id)) "已取消下载" else "歌曲已完成，可在下载列表删除文件"
                }) { Text("取消下载") }
            },
            dismissButton = {
                TextButton({ model.cancelDownloadDialog = null }) { Text("继续等待") }
            },
            title = { Text("取消下载") },
            text = { Text("确定取消这首歌的下载吗？") }
        )
    }
    if (model.toolsDialog == "quota") {
        // The field is seeded from the saved quota when the dialog enters composition. The
        // remembered state lives only while the dialog stays composed, so reopening it starts
        // fresh.
        var value by remember { mutableStateOf(model.quotaMinutes.toString()) }
        var pin by remember { mutableStateOf("") }
        // true means the account password is used. It starts true when no parent PIN exists,
        // because the password is then the only way to verify.
        var password by remember { mutableStateOf(!model.hasParentPin) }
        AlertDialog(
            onDismissRequest = { if (!model.toolsBusy) model.toolsDialog = null },
            confirmButton = {
                TextButton({
                    // toInt relies on the enabled check. The button only enables when the text
                    // parses into 0..240 and a PIN or password has been typed, so empty text or
                    // 999 leaves it disabled. The dialog is not closed here.
                    model.saveDailyQuota(value.toInt(), pin, password)
                }, enabled = !model.toolsBusy && pin.isNotBlank() && value.toIntOrNull() in 0..240) {
                    Text(if (model.toolsBusy) "正在保存…" else "验证并保存")
                }
            },
            dismissButton = {
                TextButton({ model.toolsDialog = null }) { Text("取消") }
            },
            title = { Text("每日儿歌额度") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "今日已听 ${listeningTime(model.quotaUsed)}。锁屏、后台和本地儿歌同样计时。",
                        color = muted,
                        fontSize = 13.sp
                    )
                    OutlinedTextField(
                        value,
                        {
                            // Accepts at most three characters, all digits. An edit containing any
                            // non-digit, such as a pasted "12a", is rejected as a whole rather
                            // than filtered. Values above 240 can still be typed, but they keep
                            // the save button disabled.
                            if (it.length <= 3 && it.all(Char::isDigit)) value = it
                        },
                        label = { Text("每天可播放分钟（0=不限制）") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    Text(
                        "0–240 分钟，按北京时间每日重置。离线由本机执行，联网后同步时长与其他设备的设置。",
                        color = muted,
                        fontSize = 12.sp
                    )
                    OutlinedTextField(
                        pin,
                        { pin = it },
                        label = { Text(if (password) "账号密码" else "家长 PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (password) KeyboardType.Password else KeyboardType.NumberPassword
                        )
                    )
                    // The switch appears only when a parent PIN exists. Switching clears the typed
                    // secret so it is never sent under the other mode.
                    if (model.hasParentPin) TextButton({
                        password = !password
                        pin = ""
                    }) { Text(if (password) "改用家长 PIN" else "改用账号密码") }
                    if (model.toolsError.isNotBlank()) Text(model.toolsError, color = coral, fontSize = 12.sp)
                }
            })
    }
    // Repeat counts are handed to setPractice. The text shows the remaining repeats while that
    // count is above zero.
    if (model.toolsDialog == "practice") {
        AlertDialog(onDismissRequest = { model.toolsDialog = null }, confirmButton = {
            TextButton(
                { model.toolsDialog = null })
            {
                Text("完成")
            }
        }, title = { Text("跟唱练习") }, text = {
            Column {
                Text(
                    if (model.practiceRemaining > 0) "还需播放 ${model.practiceRemaining} 遍" else "选定次数后，从当前这一遍开始计数，结束后暂停。",
                    color = muted,
                    fontSize = 13.sp
                )
                // The count buttons need a loaded song, but "cancel repeat" (setPractice(0)) stays
                // enabled even with nothing playing.
                listOf(1, 3, 5, 10).forEach {
                    TextButton(
                        { model.setPractice(it) },
                        enabled = model.current != null
                    ) { Text("当前儿歌播放 $it 遍") }
                };
                TextButton({ model.setPractice(0) }) { Text("取消重复") }
            }
        })
    }
    if (model.toolsDialog == "lyrics") {
        AlertDialog(
            onDismissRequest = { model.toolsDialog = null },
            confirmButton = {
                TextButton(
                    { model.toolsDialog = null })
                {
                    Text("完成")
                }
            },
            title = { Text("歌词显示") },
            text = {
                Column {
                    // The sample line previews the current lyric size as the slider moves.
                    Text("听见喜欢的声音", fontSize = model.lyricFontSize.sp)
                    // steps = 5 splits 18..30 into seven positions, 2 apart: 18, 20, 22, 24, 26,
                    // 28 and 30.
                    Slider(
                        model.lyricFontSize,
                        {
                            model.changeLyricSize(it)
                        },
                        valueRange = 18f..30f,
                        steps = 5
                    )
                    Text("歌词会随播放或下载保存到手机，有缓存时可离线查看。", color = muted, fontSize = 12.sp)
                }
            })
    }
    // The stats and feedbacks views share one sheet, header and refresh button. Only the body
    // changes with toolsDialog.
    if (model.toolsDialog == "stats" || model.toolsDialog == "feedbacks") {
        ModalBottomSheet(onDismissRequest = { model.toolsDialog = null }, containerColor = panel) {
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 650.dp),
                contentPadding = PaddingValues(24.dp, 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.SpaceBetween,
                        Alignment.CenterVertically
                    ) {
                        Text(
                            if (model.toolsDialog == "stats") "我的听歌周报" else "我的反馈",
                            fontSize = 25.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Refresh calls loadTools and is disabled while a load is running, so two
                        // loads do not overlap from here.
                        TextButton({ model.loadTools() }, enabled = !model.toolsBusy) {
                            Text(if (model.toolsBusy) "同步中…" else "刷新")
                        }
                    }
                }
                if (model.toolsError.isNotBlank()) item { Text(model.toolsError, color = coral, fontSize = 12.sp) }
                if (model.toolsDialog == "stats") {
                    // stats may be null before loading. The opt* getters then fall back to 0 or
                    // "", so a missing total shows "0 秒".
                    val stats = model.toolsStats
                    item {
                        Text(
                            listeningTime(stats?.optInt("total_seconds") ?: 0),
                            color = coral,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text("最近 7 天 · 从本版本开始累计实际播放时长", color = muted, fontSize = 12.sp)
                    }
                    val days = stats?.optJSONArray("days")
                    if (days != null && days.length() > 0) item {
                        // The busiest day sets the scale, with a floor of 1 so all-zero weeks do
                        // not divide by zero.
                        val maxSeconds = (0 until days.length()).maxOf { days.getJSONObject(it).optInt("seconds") }
                            .coerceAtLeast(1)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(120.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            for (index in 0 until days.length()) {
                                val day = days.getJSONObject(index)
                                Column(
                                    Modifier.weight(1f),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(7.dp)
                                ) {
                                    Box(
                                        Modifier
                                            .fillMaxWidth()
                                            .height((day.optInt("seconds") * 80f / maxSeconds).coerceAtLeast(3f).dp)
                                            .background(coral, RoundedCornerShape(5.dp))
                                    )
                                    // Only the last five characters of each day string are shown,
                                    // to fit the narrow column.
                                    Text(day.optString("day").takeLast(5), color = muted, fontSize = 9.sp)
                                }
                            }
                        }
                    }
                    item { Text("最常听的儿歌", fontWeight = FontWeight.SemiBold) }
                    val songs = stats?.optJSONArray("songs")
                    // The songs section shows either a placeholder or a ranked list. Rank is index
                    // + 1, so the ranking follows the array order.
                    if (songs == null || songs.length() == 0) item {
                        Text("播完几首儿歌后会出现在这里。", color = muted, fontSize = 13.sp)
                    } else items(songs.length()) { index ->
                        val song = songs.getJSONObject(index)
                        Text(
                            "${index + 1}. ${song.optString("song_name")} · ${song.optString("singers")}",
                            fontSize = 14.sp
                        )
                        Text(listeningTime(song.optInt("seconds")), color = muted, fontSize = 12.sp)
                    }
                    val artists = stats?.optJSONArray("artists")
                    // The artists section, heading included, is left out entirely when the array
                    // is missing or empty.
                    if (artists != null && artists.length() > 0) {
                        item { Text("最喜欢的声音", fontWeight = FontWeight.SemiBold) }
                        items(artists.length()) { index ->
                            val artist = artists.getJSONObject(index)
                            Text(
                                "${artist.optString("singers")} · ${listeningTime(artist.optInt("seconds"))}",
                                color = muted,
                                fontSize = 13.sp
                            )
                        }
                    }
                } else {
                    // The empty message tells "still loading" apart from "nothing submitted yet",
                    // based on toolsBusy.
                    if (model.myFeedbacks.isEmpty()) item {
                        Text(
                            if (model.toolsBusy) "正在读取反馈…" else "遇到歌曲或歌词问题，可从歌曲的更多菜单提交。",
                            color = muted,
                            fontSize = 13.sp
                        )
                    }
                    items(model.myFeedbacks.size) { index ->
                        val feedback = model.myFeedbacks[index]
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(feedback.optString("song_name"), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                            // Any status other than working or resolved, including a missing one,
                            // shows as pending.
                            Text(
                                when (feedback.optString("status")) {
                                    "working" -> "处理中"
                                    "resolved" -> "已处理"
                                    else -> "待处理"
                                }, color = coral, fontSize = 12.sp
                            )
                            Text(
                                feedback.optString("message").ifBlank { "已提交歌曲问题" },
                                color = muted,
                                fontSize = 13.sp
                            )
                            // The reply line appears only when the note is not blank.
                            if (feedback.optString("note").isNotBlank()) Text(
                                "回复：${feedback.optString("note")}",
                                fontSize = 13.sp
                            )
                            HorizontalDivider(Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
        }
    }
    model.feedbackSong?.let { song ->
        var type by remember(song.trackId) { mutableStateOf("unplayable") }
        var note by remember(song.trackId) { mutableStateOf("") }
        // One 32-character hex key is made per song while the dialog stays composed. Repeated
        // submits for that song reuse it instead of creating a new key each tap. Closing the
        // dialog and opening it again creates a new key.
        val idempotencyKey = remember(song.trackId) { UUID.randomUUID().toString().replace("-", "") }
        // Outside taps cannot close the dialog while a submit is running. The cancel button does
        // not check toolsBusy.
        AlertDialog(
            onDismissRequest = { if (!model.toolsBusy) model.feedbackSong = null },
            confirmButton = { TextButton({
                model.submitFeedback(song, type, note, idempotencyKey)
            }, enabled = !model.toolsBusy) { Text(if (model.toolsBusy) "提交中…" else "提交") } },
            dismissButton = { TextButton({ model.feedbackSong = null }) { Text("取消") } },
            title = { Text("提交歌曲反馈") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        "${song.title} · ${song.artist}",
                        color = muted,
                        fontSize = 13.sp
                    )
                    // The pairs map a sent type code to its label. The whole row is clickable, not
                    // just the radio button, and either one selects that code.
                    listOf(
                        "unplayable" to "无法播放",
                        "wrong_song" to "歌曲不对",
                        "wrong_lyrics" to "歌词不对",
                        "other" to "其他问题"
                    ).forEach { item ->
                        Row(
                            Modifier.fillMaxWidth().clickable { type = item.first },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                type == item.first,
                                { type = item.first })
                            Text(item.second, fontSize = 14.sp)
                        }
                    }
                    OutlinedTextField(
                        note,
                        { if (it.length <= 500) note = it },
                        label = { Text("补充说明（不含个人信息）") },
                        singleLine = false,
                        maxLines = 3
                    )
                    // Errors from submitFeedback appear inside the form, so the user can correct
                    // the input and submit again.
                    if (model.toolsError.isNotBlank()) Text(model.toolsError, color = coral, fontSize = 12.sp)
                }
            })
    }
}
