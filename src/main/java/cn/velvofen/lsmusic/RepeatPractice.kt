package cn.velvofen.lsmusic

class RepeatPractice {
	var remaining = 0
		private set
		
	var key = ""
		private set
		
	
	val active get() = remaining > 0
	
	
	fun start(count: Int, key: String) {
		// Only 0 through 10 pass; 0 leaves practice inactive, other counts throw
		// IllegalArgumentException.
		require(count in 0..10)
		remaining = count
		this.key = key
	}
	
	
	// Counts down one repetition for the matching key; true once the last one is used up
	fun repeated(current: String) = active && current == key && --remaining == 0
	
	
	fun cancel() {
		remaining = 0
		key = ""
	}
	
}
