/*
 * Maps each server status report onto a finished result, a failure or a progress state in the
 * library.
 */
package cn.velvofen.lsmusic

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Handles one server status report while a song is being prepared for download
internal suspend fun MusicDownloadWorker.handleProgress(json: JSONObject, result: Ref.ObjectRef<JSONObject?>) {
    guard()
    when (json.optString("status")) {
        "done" -> {
            // A done report marked released is dropped, leaving result unset.
            if (!json.optBoolean("released")) result.element = json
            return
        }
        "error" -> throw MusicDownloadWorker.Unavailable()
        "retrying" -> library.update(id) {
            // The attempt number defaults to 2 when absent.
            it.copy(
                state = "服务器正在重新准备（第${json.optInt("attempt", 2)}次）"
            )
        }
        else -> library.update(id) { it.copy(state = "服务器正在准备歌曲") }
    }
}
