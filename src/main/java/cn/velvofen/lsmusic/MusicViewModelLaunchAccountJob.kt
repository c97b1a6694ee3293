/*
 * Runs the block in the given scope only when the generation matches accountGeneration, the
 * session is logged in and profileReady is true; otherwise it does nothing.
 */
package cn.velvofen.lsmusic

import kotlinx.coroutines.CoroutineScope

suspend fun MusicViewModel.launchAccountJob(
    scope: CoroutineScope,
    generation: Int,
    block: suspend CoroutineScope.() -> Unit,
) {
    // Run only if the account state has not changed since the job was scheduled.
    if (generation == accountGeneration && api.session.loggedIn.value && profileReady) scope.block()
}
