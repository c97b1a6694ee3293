/*
 * Converts timestamped updates into whole listened seconds: time since the previous call counts
 * only if that call reported playing, and the sub-second remainder carries over, so update(0,
 * true) then update(1500, false) returns 1 and keeps 500 ms.
 */
package cn.velvofen.lsmusic

internal class ListeningClock {
    private var lastAt: Long? = null
    private var accruing = false
    private var pendingMs = 0L

    fun update(now: Long, playing: Boolean): Int {
        val elapsed = lastAt?.let { (now - it).coerceAtLeast(0L) } ?: 0L
        lastAt = now
        if (accruing) pendingMs += elapsed
        accruing = playing
        val wholeSeconds = (pendingMs / 1000L).toInt()
        pendingMs %= 1000L
        return wholeSeconds
    }
}
