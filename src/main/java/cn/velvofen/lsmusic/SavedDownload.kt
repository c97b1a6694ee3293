/*
 * Holds one download entry; only id and song must be given, and every other field has a default.
 */
package cn.velvofen.lsmusic

import org.json.JSONObject

data class SavedDownload(val id: String, val song: Song, val managerId: Long = 0, val state: String = "准备中", val percent: Int = 0, val serverId: String = "", val ownerAccount: String = "", val expectedBytes: Long = 0, val serverCleared: Boolean = false, val savedBytes: Long = 0, val managed: Boolean = false, val paused: Boolean = false, val serverHash: String = "") {
	
	
	/**
	 * Writes each field under a key spelled like its property, nesting the song through its own
	 * json() call.
	 */
	fun json() = JSONObject().put("id", id).put("song", song.json()).put("managerId", managerId).put("state", state).put("percent", percent).put("serverId", serverId).put("ownerAccount", ownerAccount).put("expectedBytes", expectedBytes).put("serverCleared", serverCleared).put("savedBytes", savedBytes).put("managed", managed).put("paused", paused).put("serverHash", serverHash)
	
}
