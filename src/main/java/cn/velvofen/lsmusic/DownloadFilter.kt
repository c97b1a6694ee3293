/*
 * Filter buckets for the downloads list, each carrying its display label.
 */
package cn.velvofen.lsmusic

enum class DownloadFilter(val label: String) {
    ALL("全部"),
    READY("已下载"),
    ACTIVE("进行中"),
    WAITING("待处理")
}
