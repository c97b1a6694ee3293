/*
 * Loads one tools panel for the owner account. "stats" first uploads up to 30 pending plays to the
 * ledger and then fetches the listening stats. "feedbacks" fetches the user's song feedback. Any
 * other kind only clears the busy flag.
 */
package cn.velvofen.lsmusic

suspend fun MusicViewModel.loadTools(kind: String, owner: String) {
    try {
        if (kind == "stats") {
            ledger.pending(owner).take(30).forEach { play ->
                // Stop if the user switched accounts meanwhile.
                if (api.session.username != owner) return
                // Each play is acknowledged with its record result as soon as that call returns;
                // if a call throws, the loop stops and the catch runs.
                ledger.acknowledged(owner, play, api.recordListening(play))
            }
            api.listeningStats().also { if (api.session.username == owner) toolsStats = it }
        } else if (kind == "feedbacks") {
            api.songFeedbacks().getJSONArray("items").let { array ->
                if (api.session.username == owner) myFeedbacks = (0 until array.length()).map(array::getJSONObject)
            }
        }
    } catch (error: Exception) { toolsError = error.message ?: "暂时无法同步，请稍后重试" }
    finally { toolsBusy = false }
}
