/*
 * Keeps the view model in step with the player and turns any playback error into one fixed notice.
 */
package cn.velvofen.lsmusic

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class MusicPlayerListener(
    private val model: MusicViewModel,
) : Player.Listener {
    /**
     * Runs syncPlayer once per reported batch of player changes.
     */
    override fun onEvents(player: Player, events: Player.Events) = model.syncPlayer()

    override fun onPlayerError(error: PlaybackException) {
        model.notice = "这首歌暂时无法播放，请重新搜索或选择其他曲目"
    }
}
