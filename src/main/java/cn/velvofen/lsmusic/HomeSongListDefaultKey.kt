package cn.velvofen.lsmusic

// Default content type for home song rows: no type is given.
private object HomeSongListDefaultKey : (Song) -> Any? {
    /**
     * Returns null for every song, so these rows never differ by type.
     */
    override fun invoke(item: Song): Any? {
        return null
    }
}
