/*
 * Runs the app's background playback: an ExoPlayer whose HTTP requests carry the API's headers,
 * published through a MediaSession that accepts two custom commands for a sleep timer and repeat
 * practice, and a meter that counts listening time into ListeningLedger. Nearly all state lives in
 * local variables of onCreate, captured by closures that the session callback, the player listener
 * and a coroutine loop ticking every 500 ms all share. guard decides whether the current item may
 * play; it runs when playback starts, on item transitions, on errors and on every tick, and a
 * false result pauses the player. saveResume stores the queue and position, and saveOnExit carries
 * the final meter flush and save into onDestroy.
 */
package cn.velvofen.lsmusic

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class PlaybackService : MediaSessionService() {
    /**
     * Set once in onCreate, handed out by onGetSession, and released and cleared in onDestroy.
     */
    private var session: MediaSession? = null
    /**
     * Because of SupervisorJob, a failing child (a play record or a sync) does not cancel the
     * polling loop or its siblings; the loop runs on the main thread, like the player callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Lets onDestroy reach the metering state that exists only as locals inside onCreate; it stays
     * null if onCreate never got this far.
     */
    private var saveOnExit: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        val api = NativeApi(this)
        val ledger = ListeningLedger.get(this)
        // Holds each username for which recoverMissing has run, so recovery happens at most once
        // per user while the service is alive.
        val recoveredOwners = mutableSetOf(api.session.username)
        ledger.recoverMissing(api.session.username)
        // A new HTTP source is built on each call, so api.headers() is read at that moment rather
        // than once at startup.
        val dataSourceFactory = DataSource.Factory {
            DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(api.headers())
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .createDataSource()
        }
        // DefaultDataSource serves non-network URIs itself and routes HTTP(S) through the
        // header-carrying factory above.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, dataSourceFactory)))
            .build()
            .apply {
                // With audio focus handling on, the player pauses or ducks when another app takes
                // focus.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    /* handleAudioFocus = */ true,
                )
                // Pauses playback when the audio output becomes noisy, such as when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
            }
        val preferences = getSharedPreferences("playback_preferences", MODE_PRIVATE)
        val savedSpeed = preferences.getFloat("speed", 1f)
        // A stored speed outside 0.75 to 2 is ignored; for example, 3.0 starts at 1.0.
        player.setPlaybackSpeed(if (savedSpeed in .75f..2f) savedSpeed else 1f)
        player.setShuffleModeEnabled(preferences.getBoolean("shuffle", false))
        // Stored values outside OFF..ALL fall back to OFF.
        player.repeatMode = preferences.getInt("repeat", Player.REPEAT_MODE_OFF)
            .takeIf { it in Player.REPEAT_MODE_OFF..Player.REPEAT_MODE_ALL } ?: Player.REPEAT_MODE_OFF
        val sleepPreferences = getSharedPreferences("sleep_timer", MODE_PRIVATE)
        // Both timers start empty in memory, so their mirrored preferences are cleared to match.
        sleepPreferences.edit().clear().apply()
        val practicePreferences = getSharedPreferences("repeat_practice", MODE_PRIVATE)
        practicePreferences.edit().clear().apply()
        val practice = RepeatPractice()
        // The repeat mode to restore when practice ends or is cancelled.
        var previousRepeatMode = player.repeatMode
        // 0 means no timed sleep; otherwise an elapsedRealtime deadline in milliseconds.
        var sleepDeadline = 0L
        var stopAfterCurrent = false

        // Listening time is buffered in pendingSeconds and later written under the owner, song,
        // child flag and day captured here, so every stored amount keeps the identity it was
        // earned under.
        var listeningClock = ListeningClock()
        var meteredOwner = api.session.username
        var meteredSong = song(player.currentMediaItem)
        var meteredChild = ledger.profile(meteredOwner)?.optBoolean("child_enabled") == true
        var meteredDay = ledger.day()
        var pendingSeconds = 0
        // Writes the buffer under the captured identity and zeroes it; an empty buffer writes
        // nothing.
        fun flushMeter() {
            if (pendingSeconds > 0) {
                ledger.addSeconds(meteredOwner, meteredSong?.trackId.orEmpty(), meteredChild, pendingSeconds, meteredDay)
                pendingSeconds = 0
            }
        }
        // A day change flushes the old day's buffer first, so only the new elapsed amount counts
        // toward the new day. With a blank owner nothing is counted. The buffer flushes once it
        // reaches 10; for example, 9 pending plus 1 elapsed gives 10 and is written.
        fun meter(isPlaying: Boolean) {
            val elapsed = listeningClock.update(SystemClock.elapsedRealtime(), isPlaying)
            if (ledger.day() != meteredDay) {
                flushMeter()
                meteredDay = ledger.day()
            }
            if (elapsed > 0 && meteredOwner.isNotBlank()) {
                ledger.countLocally(meteredOwner, meteredChild, elapsed)
                pendingSeconds += elapsed
                if (pendingSeconds >= 10) flushMeter()
            }
        }
        // Counts and flushes under the old identity before switching. On an owner change the clock
        // is replaced and primed with the current time and state, so time from one user is never
        // counted for the next.
        fun refreshMeterIdentity() {
            meter(player.isPlaying)
            flushMeter()
            val wasOwner = meteredOwner
            meteredOwner = api.session.username
            if (meteredOwner != wasOwner) {
                if (recoveredOwners.add(meteredOwner)) ledger.recoverMissing(meteredOwner)
                listeningClock = ListeningClock()
                listeningClock.update(SystemClock.elapsedRealtime(), player.isPlaying)
            }
            meteredSong = song(player.currentMediaItem)
            meteredChild = ledger.profile(meteredOwner)?.optBoolean("child_enabled") == true
            meteredDay = ledger.day()
        }

        // Clears both sleep modes, the deadline and finish-current, in memory and in preferences.
        fun cancelSleep() {
            sleepDeadline = 0L
            stopAfterCurrent = false
            player.setPauseAtEndOfMediaItems(false)
            sleepPreferences.edit().clear().apply()
        }
        // The repeat mode is restored only if practice was running, so calling this while idle
        // leaves the user's mode untouched.
        fun cancelPractice() {
            val wasActive = practice.active
            practice.cancel()
            practicePreferences.edit().clear().apply()
            if (wasActive) player.repeatMode = previousRepeatMode
        }
        // Runs in onDestroy before the player is released, since saveResume reads the player's
        // queue and position.
        saveOnExit = {
            meter(false)
            flushMeter()
            saveResume(api, player, ledger)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping the
        // session opens MainActivity.
        val launchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(launchIntent)
            .setCallback(object : MediaSession.Callback {
                // Adds the sleep and practice commands to the defaults so that connected
                // controllers are allowed to send them.
                override fun onConnect(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult =
                    MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                                .add(SessionCommand(SLEEP_COMMAND, Bundle.EMPTY))
                                .add(SessionCommand(PRACTICE_COMMAND, Bundle.EMPTY))
                                .build(),
                        ).build()
                override fun onCustomCommand(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> {
                    // Only controllers from this app's own package may run the custom commands.
                    if (controller.packageName != packageName) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
                    }
                    if (customCommand.customAction == PRACTICE_COMMAND) {
                        // A count of 0 cancels practice, 1 to 10 starts it, and any other value is
                        // rejected. Starting also requires a child profile and a current item that
                        // passes guard.
                        val count = args.getInt("count", 0)
                        if (count !in 0..10) {
                            return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                        }
                        if (count > 0) {
                            val owner = api.session.username
                            val child = ledger.profile(owner)?.optBoolean("child_enabled") == true
                            if (!child || !guard(api, player, ledger)) {
                                return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                            }
                        }
                        // Cancelling first restores the earlier repeat mode before it is captured
                        // again; otherwise REPEAT_MODE_ONE from a running practice would be saved
                        // as the mode to return to.
                        cancelPractice()
                        if (count > 0) {
                            // Finish-current pauses at the end of every item, which would stop
                            // each repeat, so it gives way to practice; a minute-based timer is
                            // kept.
                            if (stopAfterCurrent) cancelSleep()
                            previousRepeatMode = player.repeatMode
                            practice.start(count, player.currentMediaItem?.mediaId.orEmpty())
                            player.repeatMode = Player.REPEAT_MODE_ONE
                            practicePreferences.edit().putInt("remaining", count).apply()
                        }
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                    if (customCommand.customAction != SLEEP_COMMAND) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
                    }
                    val minutes = args.getInt("minutes", 0)
                    // -1 means finish the current item, 0 only cancels, and 15, 30 or 60 set a
                    // timer.
                    if (minutes !in listOf(0, 15, 30, 60, -1)) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                    }
                    cancelSleep()
                    if (minutes == -1) {
                        // Finish-current and practice exclude each other, so practice is cancelled
                        // here.
                        cancelPractice()
                        stopAfterCurrent = true
                        player.setPauseAtEndOfMediaItems(true)
                        sleepPreferences.edit().putBoolean("finish_current", true).apply()
                    } else if (minutes > 0) {
                        // For example, 30 minutes sets now + 1,800,000 ms; the Long factor keeps
                        // the product from overflowing Int.
                        sleepDeadline = SystemClock.elapsedRealtime() + minutes * 60_000L
                        sleepPreferences.edit().putLong("deadline", sleepDeadline).apply()
                    }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            })
            .build()
        // A new 32-character id is made for each item, and playRecorded makes sure the play is
        // sent at most once per item.
        var playEventId = UUID.randomUUID().toString().replace("-", "")
        var playRecorded = false
        player.addListener(object : Player.Listener {
            override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
                preferences.edit().putFloat("speed", parameters.speed).apply()
            }
            override fun onShuffleModeEnabledChanged(enabled: Boolean) {
                preferences.edit().putBoolean("shuffle", enabled).apply()
            }
            override fun onRepeatModeChanged(repeatMode: Int) {
                // While practice is running, its temporary REPEAT_MODE_ONE is not persisted as the
                // user's choice.
                if (!practice.active) preferences.edit().putInt("repeat", repeatMode).apply()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                meter(isPlaying)
                // Each pause flushes the meter and saves the resume point; each start must pass
                // guard or it is paused again.
                if (!isPlaying) { flushMeter(); saveResume(api, player, ledger) }
                if (isPlaying && !guard(api, player, ledger)) player.pause()
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // When pause-at-end fires after the current item, finish-current has done its job
                // and is cleared.
                if (!playWhenReady && stopAfterCurrent && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) cancelSleep()
            }
            override fun onPlayerError(error: PlaybackException) {
                // Feedback is sent only for items with a token that still pass guard; any failure
                // of the request is ignored.
                val token = player.currentMediaItem?.mediaMetadata?.extras?.getString("token").orEmpty()
                if (token.isNotBlank() && guard(api, player, ledger)) scope.launch { runCatching { api.feedback(token, UUID.randomUUID().toString().replace("-", ""), error.errorCodeName) } }
            }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Time up to the transition is metered under the previous song before the new song
                // becomes the metered one.
                refreshMeterIdentity()
                playEventId = UUID.randomUUID().toString().replace("-", "")
                playRecorded = false
                // Each repeat of the practised item counts down. When practice completes, the
                // player pauses at the start of the track and the earlier repeat mode returns.
                // Moving to a different item cancels practice.
                if (practice.active) {
                    if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                        val completed = practice.repeated(mediaItem?.mediaId.orEmpty())
                        practicePreferences.edit().putInt("remaining", practice.remaining).apply()
                        if (completed) {
                            player.pause()
                            player.seekTo(0L)
                            player.repeatMode = previousRepeatMode
                            practicePreferences.edit().putBoolean("completed", true).apply()
                        }
                    } else if (mediaItem?.mediaId != practice.key) {
                        cancelPractice()
                    }
                }
                // The new item must pass guard before playback is allowed to continue.
                if (player.playWhenReady && !guard(api, player, ledger)) player.pause()
                saveResume(api, player, ledger)
            }
        })

        // The loop runs every 500 ms until onDestroy cancels the scope.
        scope.launch {
            var listeningSync = false
            var lastListeningSync = 0L
            var lastSave = 0L
            while (isActive) {
                delay(500)
                // An account change without an item transition moves the meter to the new user.
                if (api.session.username != meteredOwner) refreshMeterIdentity()
                meter(player.isPlaying)
                // Re-read the cached profile so parental-control changes take
                // effect while playback is running.
                val latestProfile = ledger.profile(api.session.username)
                val latestChild = latestProfile?.optBoolean("child_enabled") == true
                if (latestChild != meteredChild) { flushMeter(); meteredChild = latestChild }
                if (player.isPlaying && !guard(api, player, ledger)) player.pause()
                if (sleepDeadline > 0 && SystemClock.elapsedRealtime() >= sleepDeadline) {
                    player.pause()
                    cancelSleep()
                }
                // Saves the resume point at most once every 5 seconds while the service runs.
                if (SystemClock.elapsedRealtime() - lastSave >= 5_000) { saveResume(api, player, ledger); lastSave = SystemClock.elapsedRealtime() }
                // A play is recorded once the item is playing and has moved past position 0. The
                // event id is captured so every retry sends the same id. There are up to three
                // attempts, with waits of 1.5, 3 and 4.5 seconds after each failure.
                if (player.isPlaying && player.currentPosition > 0 && !playRecorded) {
                    val token = player.currentMediaItem?.mediaMetadata?.extras?.getString("token").orEmpty()
                    if (token.isNotBlank()) {
                        playRecorded = true
                        val eventId = playEventId
                        launch {
                            repeat(3) { attempt ->
                                try { api.recordPlay(token, eventId); return@launch }
                                catch (e: Exception) { delay(1_500L * (attempt + 1)) }
                            }
                        }
                    }
                }
                // At most one sync runs at a time, no more than once every 30 seconds, and only
                // while logged in. The owner is captured before the requests are made.
                if (!listeningSync && api.session.loggedIn.value && SystemClock.elapsedRealtime() - lastListeningSync >= 30_000) {
                    listeningSync = true
                    lastListeningSync = SystemClock.elapsedRealtime()
                    val owner = api.session.username
                    launch {
                        try {
                            val profile = api.profile()
                            val policy = api.listeningPolicy()
                            // If the user changed during the requests, the work stops so that one
                            // account's data is never stored under another.
                            if (api.session.username != owner) return@launch
                            ledger.saveProfile(owner, profile)
                            ledger.updatePolicy(owner, policy)
                            // Up to 30 pending events are sent per round, and each one is
                            // acknowledged with the result the server returns.
                            for (event in ledger.pending(owner).take(30)) {
                                if (api.session.username != owner) return@launch
                                ledger.acknowledged(owner, event, api.recordListening(event))
                            }
                        }
                        catch (e: Exception) {
                            // A failed sync is retried on a later tick.
                        }
                        finally { listeningSync = false }
                    }
                }
            }
        }
    }

    /**
     * Controllers from other packages get no session unless the system marks them trusted.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        if (controllerInfo.packageName == packageName || controllerInfo.isTrusted) session else null

    /**
     * Order matters: saving reads the player, so it runs before the scope is cancelled and before
     * the player and session are released.
     */
    override fun onDestroy() {
        saveOnExit?.invoke()
        scope.cancel()
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    /**
     * Yields null when an item has no song extra or its JSON does not parse.
     */
    private fun song(item: MediaItem?) = item?.mediaMetadata?.extras?.getString("song")
        ?.let { value -> runCatching { Song.from(JSONObject(value)) }.getOrNull() }

    /**
     * Fails when logged out, when the username is blank, or when the item belongs to another user.
     * With no cached profile, or a non-child profile, it passes. A child profile needs the track
     * in allowed_track_ids and a quota remaining that is not 0. If the item cannot be parsed, its
     * trackId is null and never matches, so child mode blocks it.
     */
    private fun guard(api: NativeApi, player: ExoPlayer, ledger: ListeningLedger): Boolean {
        val username = api.session.username
        val item = song(player.currentMediaItem)
        if (!api.session.loggedIn.value || username.isBlank()) return false
        val itemOwner = player.currentMediaItem?.mediaMetadata?.extras?.getString("owner").orEmpty()
        if (itemOwner.isNotBlank() && itemOwner != username) return false
        val profile = ledger.profile(username) ?: return true
        if (!profile.optBoolean("child_enabled")) return true
        val allowed = profile.optJSONArray("allowed_track_ids") ?: return false
        var authorized = false
        for (i in 0 until allowed.length()) if (allowed.optString(i) == item?.trackId) { authorized = true; break }
        return authorized && ledger.quota(username).remaining != 0
    }

    private fun saveResume(api: NativeApi, player: ExoPlayer, ledger: ListeningLedger) {
        val username = api.session.username
        // Nothing is saved for an empty queue, a blank user, or a current item owned by someone
        // else.
        if (username.isBlank() || player.mediaItemCount == 0) return
        val itemOwner = player.currentMediaItem?.mediaMetadata?.extras?.getString("owner").orEmpty()
        if (itemOwner.isNotBlank() && itemOwner != username) return
        val songs = List(player.mediaItemCount) { index -> song(player.getMediaItemAt(index)) }.filterNotNull()
        // The queue is saved only when every item parses, so a partial queue never replaces a
        // saved one.
        if (songs.size == player.mediaItemCount) {
            ledger.saveResume(
                username,
                ledger.profile(username)?.optBoolean("child_enabled") == true,
                songs,
                player.currentMediaItemIndex,
                player.currentPosition,
            )
        }
    }

    companion object {
        /**
         * Custom action strings; onConnect and onCustomCommand both match on them.
         */
        const val SLEEP_COMMAND = "cn.velvofen.lsmusic.SLEEP"
        const val PRACTICE_COMMAND = "cn.velvofen.lsmusic.PRACTICE"
    }
}
