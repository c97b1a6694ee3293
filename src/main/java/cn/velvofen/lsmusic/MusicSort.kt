/*
 * Sort orders for the music list, each with its display label.
 */
package cn.velvofen.lsmusic

enum class MusicSort(val label: String) { ADDED("默认顺序"), TITLE("歌曲名称"), ARTIST("歌手名称") }
