/*
 * Sends imported lyric text for a song to the API.
 */
package cn.velvofen.lsmusic

suspend fun MusicViewModel.saveImportedLyric(song: Song, text: String) {
    api.saveLyric(song, text)
}
