package cn.velvofen.lsmusic

/**
 * used is in seconds: minutes 2 and used 90 leave 30 seconds.
 */
data class QuotaState(val minutes: Int, val used: Int) {
	// Seconds left in the quota, or null when minutes is 0
	val remaining: Int? get() = if (minutes == 0) null else (minutes * 60 - used).coerceAtLeast(0)
}
