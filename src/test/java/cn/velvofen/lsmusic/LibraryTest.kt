/*
 * Covers favourites, cloud playlists, old local favourites, play history and two model-level
 * races, checked against both the UI and the playlists the server reports. Server playlists are
 * read through stub and filtered to owner "tester"; favourites are the playlist whose system_kind
 * is "favorites". The click helper waits for the text, clicks its first or last match and idles,
 * so steps run in order. clearLibrary wipes the native_library preferences after each test so that
 * seeded favourites do not carry over. multiSelectInCategory opens the 安静时光 category, enters
 * multi-select and returns its three songs in the order shown.
 */
package cn.velvofen.lsmusic

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 7, 8, 11: favourites, cloud playlists, old local favourites and history. (w320dp: robolectric#8460) */
@Config(qualifiers = "w320dp-h3000dp")
class LibraryTest : AppTestBase() {
    private fun lists() = stub("GET", "/__stub/state").getJSONArray("playlists").let { a ->
        List(a.length()) { a.getJSONObject(it) }.filter { it.getString("owner") == "tester" }
    }
    private fun list(name: String) = lists().firstOrNull { it.getString("name") == name }
    /**
     * Yields null when p is null, so a missing playlist compares equal to null.
     */
    private fun tracks(p: JSONObject?) = p?.getJSONArray("tracks")?.let { a -> List(a.length()) { a.getString(it) } }
    /**
     * first throws if no favourites playlist exists, and the !! fails if it has no tracks.
     */
    private fun favs() = tracks(lists().first { it.getString("system_kind") == "favorites" })!!
    /**
     * Waits until no node has exactly this text.
     */
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String, last: Boolean = false) {
        waitForText(text)
        // last picks the final match; it is used when a dialog button repeats text that is already
        // on screen.
        compose.onAllNodesWithText(text).let { if (last) it.onLast() else it.onFirst() }.performClick()
        idle()
    }
    @After fun clearLibrary() { app.getSharedPreferences("native_library", 0).edit().clear().commit() }
    private fun more(title: String) { tap("更多 $title"); idle() }

    @Test fun favouriteTogglesBatchesAndLocalStaysLocal() {
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        val song = model().recommendations[0]
        more(song.title)
        click("收藏")
        // The favourites playlist holds only this track id.
        waitFor { favs() == listOf(song.trackId) }
        click("音乐库")
        click("1 首 · 随账号同步")
        waitForText("我喜欢的音乐")
        more(song.title)
        click("取消收藏")
        waitFor { favs().isEmpty() }
        click("← 返回")
        waitForText("0 首 · 随账号同步")
        val songs = multiSelectInCategory()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        click("批量喜爱")
        // Batch favouriting adds the first two category songs in the order shown.
        waitFor { favs() == songs.take(2).map { it.trackId } }
        val local = Song(title = "本机录音", localUri = "content://media/1")
        // A song with only a localUri goes into the local favourites: after 500 ms the server list
        // still has 2 entries, and favouriting it again removes it.
        model().favorite(local)
        assertEquals(listOf(local), model().library.favorites.value)
        idle(500)
        assertEquals(2, favs().size)
        model().favorite(local)
        assertEquals(emptyList<Song>(), model().library.favorites.value)
    }

    @Test fun playlistCreateRenameFillRemoveDelete() {
        signIn()
        click("音乐库")
        click("新建")
        waitForText("新建云端歌单")
        // The surrounding spaces must be trimmed, since the server list is later found by the
        // exact name 晨跑.
        compose.onNode(hasSetTextAction()).performTextReplacement("  晨跑  ")
        click("保存")
        waitForText("0 首 · 随账号同步")
        waitFor { list("晨跑") != null }
        click("晨跑")
        click("重命名")
        waitForText("重命名歌单")
        compose.onNode(hasSetTextAction()).performTextReplacement("夜读")
        click("保存")
        waitFor { list("夜读") != null && list("晨跑") == null }
        waitForText("夜读")
        val songs = multiSelectInCategory()
        compose.onAllNodes(isToggleable())[0].performClick()
        // Rows 0 and 2 are chosen so the track check shows that order is kept across a gap.
        compose.onAllNodes(isToggleable())[2].performClick()
        click("歌单")
        waitForText("加入云端歌单")
        // last picks the entry in the 加入云端歌单 dialog over the earlier 夜读 text.
        click("夜读", last = true)
        waitFor { tracks(list("夜读")) == listOf(songs[0].trackId, songs[2].trackId) }
        click("音乐库")
        waitForText(songs[2].title)
        click("播放歌单")
        waitFor { model().queue.map { it.trackId } == listOf(songs[0].trackId, songs[2].trackId) }
        more(songs[2].title)
        click("从歌单移除")
        waitFor { tracks(list("夜读")) == listOf(songs[0].trackId) }
        // The removed song's row also disappears from the open playlist.
        waitFor { compose.onAllNodes(hasContentDescription("更多 ${songs[2].title}")).fetchSemanticsNodes().isEmpty() }
        click("删除歌单")
        waitForText("删除「夜读」？")
        // Clicks the last exact 删除 match, which confirms the deletion.
        click("删除", last = true)
        waitFor { list("夜读") == null }
        waitForText("云端歌单")
        gone("夜读")
    }

    @Test fun oldFavouritesImportedAcrossChunks() {
        val old = List(23) { Song(title = "旧歌 $it", artist = "无名") }.toMutableList()
        // The two known titles sit at both ends of the 23 entries. The import maps only these two
        // to server tracks t05 and t06, and the other 21 stay local in order.
        old[0] = Song(title = "夜空的灯", artist = "林一舟")
        old[22] = Song(title = "Morning Train", artist = "Amber Lane")
        app.getSharedPreferences("native_library", 0).edit().putString("favorites", JSONArray(old.map { it.json() }).toString()).commit()
        // Clears the singleton through reflection, so the next MusicLibrary.get creates a new
        // instance after the favourites were seeded.
        MusicLibrary::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MusicLibrary.get(app)
        signIn()
        click("音乐库")
        click("查看本机旧收藏")
        waitForText("夜空的灯 · 林一舟")
        click("关闭")
        click("导入")
        waitForText("导入到当前账号？")
        click("导入", last = true)
        waitFor { favs() == listOf("t05", "t06") }
        waitFor { model().library.favorites.value.size == 21 }
        assertEquals(old.subList(1, 22), model().library.favorites.value)
        waitForText("2 首 · 随账号同步")
    }

    @Test fun historyListsPlaysAndDownloadsAndPlaysARow() {
        signIn()
        waitFor { model().recommendations.size > 1 && model().controller != null }
        val (a, b) = model().recommendations
        // Two plays and one download are recorded directly through the api, giving 3 history
        // records, 2 of them plays.
        runBlocking { model().api.run { recordPlay(a.token, "e1"); recordPlay(b.token, "e2"); createDownload(b.token) } }
        click("音乐库")
        click("记录")
        waitForText("已播放 2 次 · 3 条记录")
        waitForText("下载中 · 20")
        // Exactly two rows carry the play label.
        assertEquals(2, compose.onAllNodesWithText("播放 · 20", substring = true).fetchSemanticsNodes().size)
        click(a.title)
        waitFor { model().current?.trackId == a.trackId }
    }

    @Test fun staleLoadsDroppedAfterCloseOrNewerOpen() {
        signIn()
        val m = model()
        waitFor { m.cloudPlaylists.isNotEmpty() }
        val fav = m.cloudPlaylists[0]
        runBlocking { m.api.favoriteTracks(listOf("t05"), true) }
        m.openPlaylist(fav)
        m.closePlaylist()
        // An open for a different id is started and then at once replaced by fav, so only the last
        // open's result may land.
        m.openPlaylist(fav.copy(id = "00000000"))
        m.openPlaylist(fav)
        waitFor { !m.playlistLoading }
        // The extra 500 ms gives any replaced load time to arrive; it must not overwrite the songs
        // or set an error.
        idle(500)
        assertEquals("", m.playlistError)
        assertEquals(listOf("t05"), m.playlistSongs.map { it.trackId })
        m.openPlaylist(fav)
        // Closing right after an open must leave nothing selected, no songs and no loading flag,
        // even after 1 s.
        m.closePlaylist()
        idle(1000)
        assertNull(m.selectedPlaylist)
        assertEquals(emptyList<Song>(), m.playlistSongs)
        assertFalse(m.playlistLoading)
    }

    @Test fun revisionSentWithRenameAndDelete() {
        signIn()
        val m = model()
        // With playlistRename null, savePlaylistName creates a playlist; setting it to the
        // selected playlist below makes it rename instead.
        m.playlistRename = null
        m.savePlaylistName("甲")
        waitFor { m.cloudPlaylists.any { it.name == "甲" } }
        m.openPlaylist(m.cloudPlaylists.first { it.name == "甲" })
        waitFor { !m.playlistLoading }
        m.playlistRename = m.selectedPlaylist
        m.savePlaylistName("乙")
        waitFor { list("乙") != null && m.selectedPlaylist?.name == "乙" }
        m.deletePlaylist(m.selectedPlaylist!!)
        waitFor { list("乙") == null }
        m.savePlaylistName("丙")
        waitFor { m.cloudPlaylists.any { it.name == "丙" } }
        val p = m.cloudPlaylists.first { it.name == "丙" }
        // Changing tracks directly through the api leaves the model's copy of 丙 behind the server.
        // The delete is then refused with the conflict notice, and revision stays at 2.
        runBlocking { m.api.playlistTracks(p.id, listOf("t05")) }
        // Cleared so the wait below sees only the delete's notice.
        m.notice = ""
        m.deletePlaylist(p)
        waitFor { m.notice.isNotBlank() }
        assertEquals("歌单已在别处修改，请刷新后重试", m.notice)
        assertEquals(2, list("丙")!!.getInt("revision"))
    }

    private fun multiSelectInCategory(): List<Song> {
        click("首页")
        click("安静时光")
        waitFor { model().categorySongs.size == 3 }
        val songs = model().categorySongs
        more(songs[0].title)
        click("多选")
        // "0/3" confirms the three songs and that none is selected yet.
        waitForText("多选 · 0/3")
        return songs
    }
}
