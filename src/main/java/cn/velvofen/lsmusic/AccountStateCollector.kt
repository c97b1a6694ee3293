/*
 * Runs on each sign-in value collected from a flow: every value first bumps accountGeneration and
 * cancels account actions and the profile job. False then stops playback, empties the queue and
 * resets search, cloud, history and child-mode state before returning; true calls api.me() and
 * then refreshProfile().
 */
package cn.velvofen.lsmusic

import android.os.Bundle
import androidx.media3.session.SessionCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Clears all account-bound state on sign-out; refreshes the profile on sign-in.
internal class AccountStateCollector(
    private val model: MusicViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(signedIn: Boolean) {
        // Incremented on every emission, signed in or out, so any value read before this change no
        // longer matches.
        model.accountGeneration++
        model.cancelAccountActions()
        model.profileJob?.cancel()
        model.profileJob = null
        if (!signedIn) {
            // The minutes value of 0 travels in the separate args bundle, while the session
            // command itself carries empty extras.
            model.controller?.sendCustomCommand(SessionCommand(PlaybackService.SLEEP_COMMAND, Bundle.EMPTY), Bundle().apply { putInt("minutes", 0) })
            model.profileJob?.cancel()
            model.cloudJob?.cancel()
            model.profileReady = false
            model.toolsDialog = null
            model.feedbackSong = null
            model.cancelDownloadDialog = null
            model.resumeCandidate = null
            model.toolsStats = null
            model.myFeedbacks = emptyList()
            model.searchJob?.cancel()
            model.suggestionJob?.cancel()
            // Incremented only after both search jobs are cancelled, so search state is reset
            // under a new generation.
            model.searchGeneration++
            model.cloudFavorites = emptyList()
            model.cloudPlaylists = emptyList()
            model.recommendations = emptyList()
            model.recommendationsLoading = false
            model.searchHistory = emptyList()
            model.searchResults = emptyList()
            model.searchSuggestions = emptyList()
            model.query = ""
            model.searched = ""
            model.closePlaylist()
            // Pausing comes before clearing so output stops before the queue is emptied.
            model.controller?.pause()
            model.controller?.clearMediaItems()
            model.recent = emptyList()
            model.activityHistory = emptyList()
            model.playCount = 0
            model.childMode = false
            model.hasParentPin = false
            model.allowedTrackIds = emptySet()
            model.categoriesJob?.cancel()
            model.categories = emptyList()
            model.closeCategory()
            // Returning here keeps the sign-in profile refresh below from running after a
            // sign-out.
            return
        }
        // Any exception from api.me() is caught and discarded, so refreshProfile() still runs.
        scope.runCatching { model.api.me() }
        model.refreshProfile()
    }
}
